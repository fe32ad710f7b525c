/*
 * Open plugin base whose static inst() resolves the running instance through JavaPlugin.getPlugin
 * for this exact class.
 */
package com.sk89q.worldguard.bukkit

import org.bukkit.plugin.java.JavaPlugin

open class WorldGuardPlugin : JavaPlugin() {
    companion object {
        /** Returns the registered WorldGuardPlugin instance. */
        @JvmStatic
        fun inst(): WorldGuardPlugin
            = JavaPlugin.getPlugin(WorldGuardPlugin::class.java)
    }
}
