/*
 * Turns block clicks with the named blaze-rod wand into selection corners stored in
 * SelectionManager, and builds that wand in getWand.
 */
package velvinor.thebestharrison.polyguard.core.selection

import org.bukkit.Material
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.inventory.ItemStack

import velvinor.thebestharrison.polyguard.util.MessageUtils

/**
 * Listens for clicks with the selection wand and sets the selection positions.
 */
class WandListener : Listener {

  @EventHandler
  fun onInteract(event: PlayerInteractEvent) {
    val player = event.player
    val item = event.item ?: return

    if (item.type != Material.BLAZE_ROD) return
    
    // A wand is recognised only by material plus a display name equal to the one getWand sets; a
    // renamed rod is ignored.
    if (!item.hasItemMeta() || !item.itemMeta.hasDisplayName()) return
    val displayName = item.itemMeta.displayName()
    if (displayName != MessageUtils.parse("<#06b6d4><b>PolyGuard Wand")) return

    val block = event.clickedBlock ?: return
    // The event is cancelled only once a block was clicked, so air clicks pass through while the
    // click does not act on the block.
    event.isCancelled = true

    // Left click sets position 1 and right click position 2; other block actions stay cancelled
    // but set nothing.
    when (event.action) {
      Action.LEFT_CLICK_BLOCK -> {
        SelectionManager.setPos1(player, block.location)
        player.sendMessage(MessageUtils.parse(MessageUtils.prefix() + "<#94a3b8>Position 1 set to <#06b6d4>${block.x}, ${block.y}, ${block.z}"))
      }
      Action.RIGHT_CLICK_BLOCK -> {
        SelectionManager.setPos2(player, block.location)
        player.sendMessage(MessageUtils.parse(MessageUtils.prefix() + "<#94a3b8>Position 2 set to <#06b6d4>${block.x}, ${block.y}, ${block.z}"))
      }
      else -> {}
    }
  }

  companion object {
    /**
     * Creates the wand's ItemStack.
     */
    fun getWand(): ItemStack {
      val item = ItemStack(Material.BLAZE_ROD)
      // Without item meta the plain rod is returned, which onInteract will not recognise.
      val meta = item.itemMeta ?: return item
      meta.displayName(MessageUtils.parse("<#06b6d4><b>PolyGuard Wand"))
      meta.lore(listOf(
        MessageUtils.parse("<#94a3b8>Left-Click: <#06b6d4>Set Position 1"),
        MessageUtils.parse("<#94a3b8>Right-Click: <#06b6d4>Set Position 2")
      ))
      item.itemMeta = meta
      return item
    }
  }
}
