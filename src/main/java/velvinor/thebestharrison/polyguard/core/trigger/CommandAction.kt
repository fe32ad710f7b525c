/*
 * Runs a configured command with %player% replaced by the player's name.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.entity.Player

data class CommandAction(
    val command: String,
    val console: Boolean = true
) : TriggerAction() {
    override fun execute(player: Player) {
        val cmd = command.replace("%player%", player.name)
        // The default, true, sends the command as the server console; false makes the player issue
        // it.
        if (console) player.server.dispatchCommand(player.server.consoleSender, cmd)
        else player.performCommand(cmd)
    }
}
