/*
 * Warns operators on join when the WorldEdit/FAWE check reports it unavailable, pointing them to
 * the plugin's own wand selection. Non-operators and operators on servers where it is available
 * get no message.
 */
package velvinor.thebestharrison.polyguard.core.listener

import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerJoinEvent
import velvinor.thebestharrison.polyguard.util.MessageUtils
import velvinor.thebestharrison.polyguard.util.WorldEditChecker

class JoinListener : Listener {

    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val player = event.player

        // Only operators are told, since selecting regions is an administrative task.
        if (!player.isOp) return

        if (!WorldEditChecker.isAvailable) {
            player.sendMessage(
                MessageUtils.parse(
                    "<#f87171><b>[!] PolyGuard Warning</b>\n" +
                    "<#94a3b8>WorldEdit/FAWE was not detected.\n" +
                    "<#94a3b8>Using internal selection system.\n" +
                    "<#06b6d4>Use <u>/pg wand</u> to select regions."
                )
            )
        }
    }
}
