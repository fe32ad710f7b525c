// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.configuration

import org.bukkit.util.Vector

/** Keys are kept flat: a path names a key of this section. Vectors are stored as a map of x, y, z. */
open class ConfigurationSection(protected val values: MutableMap<String, Any?>) {
    fun getKeys(deep: Boolean): Set<String> = values.keys

    fun createSection(path: String): ConfigurationSection = ConfigurationSection(LinkedHashMap()).also { values[path] = it.values }

    @Suppress("UNCHECKED_CAST")
    fun getConfigurationSection(path: String): ConfigurationSection? =
        (values[path] as? MutableMap<String, Any?>)?.let { ConfigurationSection(it) }

    operator fun set(path: String, value: Any?) {
        values[path] = if (value is Vector) linkedMapOf("x" to value.x, "y" to value.y, "z" to value.z) else value
    }

    fun getString(path: String): String? = values[path]?.toString()

    fun getInt(path: String, def: Int): Int = (values[path] as? Number)?.toInt() ?: def

    fun getStringList(path: String): List<String> = (values[path] as? List<*>)?.map { it.toString() } ?: emptyList()

    fun getVector(path: String): Vector? {
        val map = values[path] as? Map<*, *> ?: return null
        val (x, y, z) = listOf("x", "y", "z").map { (map[it] as? Number)?.toDouble() ?: return null }
        return Vector(x, y, z)
    }
}
