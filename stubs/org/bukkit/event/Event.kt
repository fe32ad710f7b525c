// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.event

abstract class Event {
    val eventName: String get() = javaClass.simpleName

    enum class Result { DENY, DEFAULT, ALLOW }
}

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)
