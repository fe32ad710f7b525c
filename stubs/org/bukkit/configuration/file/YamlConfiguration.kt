// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.configuration.file

import java.io.File
import org.bukkit.configuration.ConfigurationSection
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml

/** Sections, values and lists kept as nested maps, written to and read from real YAML. */
class YamlConfiguration : ConfigurationSection(LinkedHashMap()) {
    fun save(file: File) {
        file.writeText(yaml().dump(values))
    }

    companion object {
        private fun yaml() = Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK })

        @JvmStatic
        fun loadConfiguration(file: File): YamlConfiguration {
            val config = YamlConfiguration()
            @Suppress("UNCHECKED_CAST")
            (yaml().load<Any?>(file.readText()) as? Map<String, Any?>)?.let { config.values.putAll(it) }
            return config
        }
    }
}
