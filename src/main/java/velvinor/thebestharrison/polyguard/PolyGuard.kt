/*
 * Bootstraps the plugin: onEnable publishes the instance, registers the listeners and the
 * polyguard command, starts the border system, and schedules a repeating task that heals and feeds
 * players standing in regions that allow it. onDisable stops the border system and then saves
 * every region manager held by RegionContainer.
 */
package velvinor.thebestharrison.polyguard

import com.sk89q.worldguard.bukkit.WorldGuardPlugin
import org.bukkit.attribute.Attribute
import velvinor.thebestharrison.polyguard.core.command.RegionCommand
import velvinor.thebestharrison.polyguard.core.listener.EntityListener
import velvinor.thebestharrison.polyguard.core.listener.JoinListener
import velvinor.thebestharrison.polyguard.core.listener.MoveListener
import velvinor.thebestharrison.polyguard.core.listener.ProtectionListener
import velvinor.thebestharrison.polyguard.core.listener.WorldListener
import velvinor.thebestharrison.polyguard.core.region.BorderManager
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.selection.WandListener
import velvinor.thebestharrison.polyguard.ui.menu.ChatPromptManager
import velvinor.thebestharrison.polyguard.ui.menu.MenuListener
import velvinor.thebestharrison.polyguard.util.MessageUtils

class PolyGuard : WorldGuardPlugin() {

    companion object {
        /**
         * Set at the start of onEnable; reading it before then throws
         * UninitializedPropertyAccessException.
         */
        lateinit var instance: PolyGuard
    }

    override fun onEnable() {
        // Assigned before any listener or system is created, so code that reads PolyGuard.instance
        // during setup finds it.
        instance = this

        val pm = server.pluginManager

        // Register all listeners
        pm.registerEvents(MoveListener(), this)
        pm.registerEvents(ProtectionListener(), this)
        pm.registerEvents(WorldListener(), this)
        pm.registerEvents(EntityListener(), this)
        pm.registerEvents(JoinListener(), this)
        pm.registerEvents(WandListener(), this)
        pm.registerEvents(MenuListener(), this)
        // ChatPromptManager is registered as the singleton object itself, not as a new instance
        // like the other listeners.
        pm.registerEvents(ChatPromptManager, this)

        // Register command
        val cmd = getCommand("polyguard")
        val executor = RegionCommand()
        // One RegionCommand serves as both executor and tab completer; if the command is not
        // declared, getCommand returns null and both assignments are silently skipped.
        cmd?.setExecutor(executor)
        cmd?.tabCompleter = executor

        // Start systems
        BorderManager.start()
        // First run after 20 ticks, then every 20 ticks, which is about once a second at the
        // normal 20 ticks per second.
        server.scheduler.runTaskTimer(this, Runnable {
            for (player in server.onlinePlayers) {
                val regions = RegionContainer.get(player.world).getApplicableRegions(player.location)
                // Each applicable region with an ALLOW flag adds its own point, so two overlapping
                // regions that both allow HEAL_PLAYER restore 2 health per run.
                for (region in regions) {
                    if (region.getFlag(Flags.HEAL_PLAYER) == FlagState.ALLOW) {
                        // Falls back to the vanilla 20.0 if the attribute is absent; the clamp
                        // below keeps 19.5 health at 20.0 rather than 20.5.
                        val maxHp = player.getAttribute(Attribute.GENERIC_MAX_HEALTH)?.value ?: 20.0
                        if (player.health < maxHp) {
                            player.health = (player.health + 1.0).coerceAtMost(maxHp)
                        }
                    }
                    if (region.getFlag(Flags.FEED_PLAYER) == FlagState.ALLOW) {
                        // 20 is the vanilla food cap, so food climbs one point per run until full.
                        if (player.foodLevel < 20) {
                            player.foodLevel = (player.foodLevel + 1).coerceAtMost(20)
                        }
                    }
                }
            }
        }, 20L, 20L)

        // Enable message
        server.consoleSender.sendMessage(MessageUtils.parse(
            "<#475569>  ___  ___  _ __   __  <#06b6d4> ___  _  _  ___  ___  ___ \n" +
            "<#475569> | _ \\| _ || | \\ \\ / / <#06b6d4>/ __|| || || _ || _ || _ \\\n" +
            "<#475569> |  _/| _ || |__\\ V / <#06b6d4>| (_ || || || _ ||   /| _ /\n" +
            "<#475569> |_|  \\___/|____|\\_/  <#06b6d4> \\___| \\__/ |_|_||_|_\\|___|\n" +
            "<#94a3b8>     PolyGuard Protection Engine | <#06b6d4>Enabled"
        ))
    }

    override fun onDisable() {
        BorderManager.stop()

        // Save all regions
        RegionContainer.all().forEach { it.save() }

        server.consoleSender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Plugin has been disabled!"))
    }
}
