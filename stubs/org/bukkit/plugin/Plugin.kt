// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.plugin

import java.io.InputStream
import java.lang.reflect.InvocationTargetException
import java.util.concurrent.CopyOnWriteArrayList
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.yaml.snakeyaml.Yaml

interface Plugin {
    val name: String
    val description: PluginDescriptionFile

    fun onEnable()

    fun onDisable()
}

/** The contents of a plug-in's plugin.yml. */
class PluginDescriptionFile(val name: String, val version: String, val main: String, val commands: Map<String, Map<String, Any?>>) {
    companion object {
        @Suppress("UNCHECKED_CAST")
        fun read(stream: InputStream): PluginDescriptionFile {
            val yaml = Yaml().load<Map<String, Any?>>(stream)
            // A missing name, version or main becomes the text null here, while Paper rejects such
            // a plugin.yml.
            return PluginDescriptionFile(
                yaml["name"].toString(), yaml["version"].toString(), yaml["main"].toString(),
                (yaml["commands"] as? Map<String, Map<String, Any?>?>)?.mapValues { it.value.orEmpty() }.orEmpty()
            )
        }
    }
}

class PluginManager {
    private class Registration(val plugin: Plugin, val listener: Listener, val method: java.lang.reflect.Method, val handler: EventHandler)

    private val registrations = CopyOnWriteArrayList<Registration>()

    val plugins: MutableList<Plugin> = CopyOnWriteArrayList()

    fun getPlugin(name: String): Plugin? = plugins.firstOrNull { it.name == name }

    /** Finds the listener's @EventHandler methods, each taking one event. */
    fun registerEvents(listener: Listener, plugin: Plugin) {
        // Only public methods are scanned here, while Bukkit also registers the listener's own
        // non-public @EventHandler methods.
        for (method in listener.javaClass.methods) {
            val handler = method.getAnnotation(EventHandler::class.java) ?: continue
            if (method.parameterCount == 1 && Event::class.java.isAssignableFrom(method.parameterTypes[0])) {
                registrations += Registration(plugin, listener, method, handler)
            }
        }
    }

    fun unregisterAll(plugin: Plugin) {
        registrations.removeIf { it.plugin == plugin }
    }

    /** Calls the handlers whose parameter accepts the event, LOWEST to MONITOR. */
    fun callEvent(event: Event) {
        for (reg in registrations.sortedBy { it.handler.priority }) {
            if (!reg.method.parameterTypes[0].isInstance(event)) continue
            if (reg.handler.ignoreCancelled && event is Cancellable && event.isCancelled) continue
            try {
                reg.method.invoke(reg.listener, event)
            } catch (e: InvocationTargetException) {
                java.util.logging.Logger.getLogger(reg.plugin.name)
                    .log(java.util.logging.Level.SEVERE, "Could not pass event ${event.eventName} to ${reg.plugin.name}", e.cause)
            }
        }
    }
}
