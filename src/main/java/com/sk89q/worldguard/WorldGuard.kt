/*
 * Gives callers written against the WorldGuard API a
 * getInstance().getPlatform().getRegionContainer().get(world) chain that ends in PolyGuard's
 * RegionManager for that world.
 */
package com.sk89q.worldguard

import org.bukkit.World
import velvinor.thebestharrison.polyguard.core.region.RegionManager

// ──────────────────────────────────────────────
//  WorldGuard API shim
//  `WorldGuard.getInstance().getPlatform()` is
//  pointed back at PolyGuard's RegionContainer.
// ──────────────────────────────────────────────

class WorldGuard private constructor() {
    /**
     * Only INSTANCE persists; getPlatform and getRegionContainer build a fresh stateless wrapper
     * on every call.
     */
    fun getPlatform(): Platform = Platform()

    class Platform {
        fun getRegionContainer(): RegionContainer = RegionContainer()
    }

    class RegionContainer {
        fun get(world: World): RegionManager =
            velvinor.thebestharrison.polyguard.core.region.RegionContainer.get(world)
    }

    companion object {
        private val INSTANCE = WorldGuard()

        @JvmStatic
        fun getInstance(): WorldGuard = INSTANCE
    }
}
