// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.potion

import org.bukkit.NamespacedKey

class PotionEffectType private constructor(val key: NamespacedKey) {
    val name: String get() = key.key.uppercase()

    companion object {
        // Only the thirteen types registered below exist here, so getByName and getByKey give null
        // for other effects such as poison, which Paper knows.
        private val byKey = LinkedHashMap<String, PotionEffectType>()

        private fun register(key: String) = PotionEffectType(NamespacedKey.minecraft(key)).also { byKey[key] = it }

        @JvmField val SPEED = register("speed")
        @JvmField val SLOWNESS = register("slowness")
        @JvmField val HASTE = register("haste")
        @JvmField val STRENGTH = register("strength")
        @JvmField val JUMP_BOOST = register("jump_boost")
        @JvmField val REGENERATION = register("regeneration")
        @JvmField val RESISTANCE = register("resistance")
        @JvmField val FIRE_RESISTANCE = register("fire_resistance")
        @JvmField val NIGHT_VISION = register("night_vision")
        @JvmField val INVISIBILITY = register("invisibility")
        @JvmField val BLINDNESS = register("blindness")
        @JvmField val GLOWING = register("glowing")
        @JvmField val LEVITATION = register("levitation")

        @JvmStatic fun getByName(name: String): PotionEffectType? = byKey[name.lowercase()]

        @JvmStatic fun getByKey(key: NamespacedKey?): PotionEffectType? = key?.let { byKey[it.key] }
    }
}

class PotionEffect(val type: PotionEffectType, val duration: Int, val amplifier: Int)
