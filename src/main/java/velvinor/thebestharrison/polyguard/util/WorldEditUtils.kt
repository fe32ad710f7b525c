/*
 * Fetches a player's current WorldEdit region selection, returning null whenever it cannot be
 * obtained.
 */
package velvinor.thebestharrison.polyguard.util

import com.sk89q.worldedit.bukkit.WorldEditPlugin
import com.sk89q.worldedit.regions.Region
import org.bukkit.Bukkit
import org.bukkit.entity.Player

object WorldEditUtils {

    fun getSelection(player: Player): Region? {
        // Returns null if the WorldEdit plugin is not loaded or is not a WorldEditPlugin.
        val worldEdit = Bukkit.getPluginManager()
            .getPlugin("WorldEdit") as? WorldEditPlugin
            ?: return null

        // Any exception from the session or the selection lookup, such as an incomplete selection,
        // becomes null.
        return try {
            val session = worldEdit.getSession(player)
            session.getSelection(session.selectionWorld)
        } catch (e: Exception) {
            null
        }
    }
}
