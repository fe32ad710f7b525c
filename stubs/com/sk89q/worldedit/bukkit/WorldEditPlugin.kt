// Stand-in for WorldEdit's API (7.3), used only to build and run PolyGuard here; not the real WorldEdit.
package com.sk89q.worldedit.bukkit

import com.sk89q.worldedit.LocalSession
import java.util.UUID
import net.kyori.adventure.text.Component
import org.bukkit.command.Command
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player
import org.bukkit.plugin.PluginDescriptionFile
import org.bukkit.plugin.java.JavaPlugin

/** A plug-in named WorldEdit whose //pos1 and //pos2 set a player's selection corners at the player's block position. */
class WorldEditPlugin : JavaPlugin() {
    private val sessions = HashMap<UUID, LocalSession>()

    fun getSession(player: Player): LocalSession = sessions.getOrPut(player.uniqueId) { LocalSession() }

    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        val player = sender as? Player ?: return true
        val at = player.location
        val session = getSession(player)
        // Any command other than /pos1 sets the second corner here, while WorldEdit runs many more
        // commands.
        session.setCorner(if (command.name == "/pos1") 0 else 1, at)
        val which = if (command.name == "/pos1") "First" else "Second"
        player.sendMessage(Component.text("$which position set to (${at.blockX}, ${at.blockY}, ${at.blockZ})."))
        return true
    }

    companion object {
        /**
         * Only /pos1 and /pos2 are registered, so a player's //pos1 reaches them.
         */
        val DESCRIPTION = PluginDescriptionFile(
            "WorldEdit", "7.3.0", WorldEditPlugin::class.java.name, mapOf("/pos1" to emptyMap(), "/pos2" to emptyMap())
        )
    }
}
