package velvinor.thebestharrison.polyguard.util

import org.bukkit.Bukkit

object WorldEditChecker {

    /** True while the WorldEdit plug-in is loaded, so its selections can be used. */
    val isAvailable: Boolean
        get() = Bukkit.getPluginManager().getPlugin("WorldEdit") != null
}
