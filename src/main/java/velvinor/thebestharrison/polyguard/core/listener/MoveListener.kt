/*
 * Enforces per-region movement rules and fires region entry and exit feedback for players. Move
 * and teleport handlers look up the regions at the origin and destination through RegionContainer.
 * They cancel the event when a DENY flag applies and the player lacks the matching bypass
 * permission. Otherwise they hand off to handleTransition and updateFlight. playerRegions holds
 * each player's last-known region ids: handleTransition replaces the entry and onQuit removes it.
 * Sneak, sprint and flight toggles are cancelled when any region at the player's current location
 * denies them.
 */
package velvinor.thebestharrison.polyguard.core.listener

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import net.kyori.adventure.title.Title
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.event.player.PlayerTeleportEvent
import org.bukkit.event.player.PlayerToggleFlightEvent
import org.bukkit.event.player.PlayerToggleSneakEvent
import org.bukkit.event.player.PlayerToggleSprintEvent
import velvinor.thebestharrison.polyguard.core.region.Region
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.util.MessageUtils

/**
 * Each handler checks the specific bypass permission and also the shared polyguard.bypass.* node.
 */
class MoveListener : Listener {

    // Track which regions each player is currently in
    private val playerRegions = ConcurrentHashMap<UUID, MutableSet<String>>()

    /**
     * Runs at HIGHEST priority and, through ignoreCancelled, is never called for moves another
     * listener already cancelled.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        val from = event.from
        val to = event.to
        if (from.blockX == to.blockX && from.blockY == to.blockY && from.blockZ == to.blockZ) return

        val player = event.player
        val world = to.world ?: return
        val manager = RegionContainer.get(world)
        val newRegions = manager.getApplicableRegions(to)
        val newRegionIds = newRegions.map { it.id }.toSet()
        // On a player's first tracked move this stores an empty set, so every region at the
        // destination counts as newly entered.
        val currentRegions = playerRegions.computeIfAbsent(player.uniqueId) { mutableSetOf() }
        // The deny checks compare against the regions at the actual origin rather than the tracked
        // set, so they judge only this single step.
        val fromRegionIds = manager.getApplicableRegions(from).map { it.id }.toSet()

        // ── Entry-deny check ──────────────────────────────────────────────────
        for (region in newRegions) {
            // Only regions this step crosses into are checked, so a player already inside a
            // deny-entry region can move freely within it.
            if (region.id !in fromRegionIds) {
                if (region.getFlag(Flags.ENTRY) == FlagState.DENY) {
                    if (!player.hasPermission("polyguard.bypass.entry") &&
                        !player.hasPermission("polyguard.bypass.*")) {
                        // Returning before handleTransition leaves playerRegions untouched, so a
                        // blocked step fires no entry or exit triggers.
                        event.isCancelled = true
                        player.sendMessage(
                            MessageUtils.parse(
                                "${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ᴀʟʟᴏᴡᴇᴅ ᴛᴏ ᴇɴᴛᴇʀ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!"
                            )
                        )
                        return
                    }
                }
            }
        }

        // ── Exit-deny check ───────────────────────────────────────────────────
        for (rid in fromRegionIds) {
            if (rid !in newRegionIds) {
                val region = manager.getRegion(rid)
                // A null region, one that vanished between the lookup and here, is simply not
                // checked for exit denial.
                if (region != null && region.getFlag(Flags.EXIT) == FlagState.DENY) {
                    if (!player.hasPermission("polyguard.bypass.exit") &&
                        !player.hasPermission("polyguard.bypass.*")) {
                        event.isCancelled = true
                        player.sendMessage(
                            MessageUtils.parse(
                                "${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴀʀᴇ ɴᴏᴛ ᴀʟʟᴏᴡᴇᴅ ᴛᴏ ʟᴇᴀᴠᴇ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!"
                            )
                        )
                        return
                    }
                }
            }
        }

        // Reached only if neither deny check cancelled. Transitions are measured against the
        // tracked set, not fromRegionIds, so a region entered earlier still counts as occupied.
        handleTransition(player, newRegions, newRegionIds, currentRegions)
        updateFlight(player, newRegions)
    }

    /**
     * Checks run in a fixed order: ender pearl, chorus fruit, teleport-out, teleport-in. The first
     * denial cancels, sends one message and returns, so the later checks and tracking are skipped.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onTeleport(event: PlayerTeleportEvent) {
        val player = event.player
        val to = event.to
        val from = event.from
        // A destination without a world returns before any check or tracking update.
        val world = to.world ?: return
        val manager = RegionContainer.get(world)

        val newRegions = manager.getApplicableRegions(to)
        val oldRegions = manager.getApplicableRegions(from)

        // Ender pearl check
        if (event.cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL &&
            !player.hasPermission("polyguard.bypass.enderpearl") &&
            !player.hasPermission("polyguard.bypass.*")) {
            // A DENY in either the origin or the destination region blocks the pearl. A region in
            // both lists appears twice, which is harmless because the first DENY returns.
            for (region in (oldRegions + newRegions)) {
                if (region.getFlag(Flags.ENDERPEARL) == FlagState.DENY) {
                    event.isCancelled = true
                    player.sendMessage(
                        MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴇɴᴅᴇʀ ᴘᴇᴀʀʟꜱ ʜᴇʀᴇ!")
                    )
                    return
                }
            }
        }

        // ── Chorus-fruit ──────────────────────────────────────────────────────
        if (event.cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT &&
            !player.hasPermission("polyguard.bypass.chorus-fruit") &&
            !player.hasPermission("polyguard.bypass.*")) {
            // Same rule as the ender pearl check: a DENY at the origin or the destination blocks
            // chorus-fruit teleports.
            for (region in (oldRegions + newRegions)) {
                if (region.getFlag(Flags.CHORUS_FRUIT) == FlagState.DENY) {
                    event.isCancelled = true
                    player.sendMessage(
                        MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴜꜱᴇ ᴄʜᴏʀᴜꜱ ꜰʀᴜɪᴛ ʜᴇʀᴇ!")
                    )
                    return
                }
            }
        }

        // ── Teleport-out ──────────────────────────────────────────────────────
        for (region in oldRegions) {
            // Every origin region is checked even if the destination lies inside the same region,
            // so a teleport within one deny-teleport-out region is also cancelled.
            if (region.getFlag(Flags.TELEPORT_OUT) == FlagState.DENY &&
                !player.hasPermission("polyguard.bypass.teleport-out") &&
                !player.hasPermission("polyguard.bypass.*")) {
                event.isCancelled = true
                player.sendMessage(
                    MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴛᴇʟᴇᴘᴏʀᴛ ᴏᴜᴛ ᴏꜰ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
                )
                return
            }
        }

        // ── Teleport-in ───────────────────────────────────────────────────────
        for (region in newRegions) {
            if (region.getFlag(Flags.TELEPORT_IN) == FlagState.DENY &&
                !player.hasPermission("polyguard.bypass.teleport-in") &&
                !player.hasPermission("polyguard.bypass.*")) {
                event.isCancelled = true
                player.sendMessage(
                    MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴄᴀɴɴᴏᴛ ᴛᴇʟᴇᴘᴏʀᴛ ɪɴᴛᴏ ᴛʜɪꜱ ʀᴇɢɪᴏɴ!")
                )
                return
            }
        }

        // Update region tracking + fire enter/exit action triggers
        val newRegionIds = newRegions.map { it.id }.toSet()
        // getOrDefault does not store the empty default; handleTransition writes the new set
        // itself. An untracked player therefore gets entry triggers for all destination regions.
        val currentRegions = playerRegions.getOrDefault(player.uniqueId, mutableSetOf())
        handleTransition(player, newRegions, newRegionIds, currentRegions)
        updateFlight(player, newRegions)
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onSneak(event: PlayerToggleSneakEvent) {
        // Only starting to sneak is checked, so releasing sneak is never cancelled.
        if (!event.isSneaking) return
        val player = event.player
        if (player.hasPermission("polyguard.bypass.sneak") || player.hasPermission("polyguard.bypass.*")) return

        val manager = RegionContainer.get(player.world)
        val regions = manager.getApplicableRegions(player.location)
        // A single DENY among the regions is enough; an ALLOW elsewhere does not override it,
        // unlike the first-set-wins rule in updateFlight.
        for (region in regions) {
            if (region.getFlag(Flags.SNEAKING) == FlagState.DENY) {
                event.isCancelled = true
                return
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onSprint(event: PlayerToggleSprintEvent) {
        if (!event.isSprinting) return
        val player = event.player
        if (player.hasPermission("polyguard.bypass.sprint") || player.hasPermission("polyguard.bypass.*")) return

        val manager = RegionContainer.get(player.world)
        val regions = manager.getApplicableRegions(player.location)
        for (region in regions) {
            if (region.getFlag(Flags.SPRINTING) == FlagState.DENY) {
                event.isCancelled = true
                return
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onToggleFlight(event: PlayerToggleFlightEvent) {
        // isFlying is true when the player starts flying, so landing is never blocked.
        if (!event.isFlying) return
        val player = event.player
        if (player.hasPermission("polyguard.bypass.fly") || player.hasPermission("polyguard.bypass.*")) return

        val manager = RegionContainer.get(player.world)
        val regions = manager.getApplicableRegions(player.location)
        for (region in regions) {
            if (region.getFlag(Flags.FLY) == FlagState.DENY) {
                event.isCancelled = true
                // Also revokes flight permission, so the player cannot retry until updateFlight
                // grants it again in an ALLOW region.
                player.allowFlight = false
                return
            }
        }
    }

    @EventHandler
    fun onQuit(event: PlayerQuitEvent) {
        // Dropping the entry means a rejoining player starts untracked and receives entry triggers
        // again on their first block change.
        playerRegions.remove(event.player.uniqueId)
    }

    // ── Internal helpers ──────────────────────────────────────────────────────

    /**
     * Detect region enters/exits and fire all configured triggers:
     *  - [Flags.ENTRY_TITLE] / [Flags.ENTRY_SUBTITLE]  on enter
     *  - [Flags.GREETING] (chat)                        on enter
     *  - [Flags.ENTRY_ACTIONBAR]                        on enter
     *  - [Flags.ENTRY_ACTIONS] list                     on enter
     *  - [Flags.EXIT_ACTIONS] list                      on exit
     *  - [Flags.FAREWELL] (chat)                        on exit
     */
    private fun handleTransition(
        player: Player,
        newRegions: List<Region>,
        newRegionIds: Set<String>,
        currentRegions: MutableSet<String>
    ) {
        // Looks up left regions in the player's current world, which during a teleport event is
        // still the origin world.
        val manager = RegionContainer.get(player.world)
        // The tracked set is replaced before triggers run. currentRegions is the caller's
        // reference to the previous set, so the difference below is still computed against the old
        // contents.
        playerRegions[player.uniqueId] = newRegionIds.toMutableSet()

        // ── Entering new regions ──────────────────────────────────────────────
        for (region in newRegions) {
            // For each newly entered region the order is: entry actions, chat greeting, title,
            // then action bar. Empty text flags are skipped.
            if (region.id !in currentRegions) {
                // Run entry action triggers
                region.getFlag(Flags.ENTRY_ACTIONS).forEach { action ->
                    action.execute(player)
                }

                // Entry greeting in chat
                val greeting = region.getFlag(Flags.GREETING)
                if (greeting.isNotEmpty()) {
                    player.sendMessage(MessageUtils.parse(greeting))
                }

                // Entry title (fires on enter)
                val entryTitle    = region.getFlag(Flags.ENTRY_TITLE)
                val entrySubtitle = region.getFlag(Flags.ENTRY_SUBTITLE)
                val entryActionbar = region.getFlag(Flags.ENTRY_ACTIONBAR)

                // A title is shown when either part is set, so a region with only a subtitle still
                // displays one.
                if (entryTitle.isNotEmpty() || entrySubtitle.isNotEmpty()) {
                    player.showTitle(
                        Title.title(
                            MessageUtils.parse(entryTitle),
                            MessageUtils.parse(entrySubtitle)
                        )
                    )
                }

                // Action-bar
                if (entryActionbar.isNotEmpty()) {
                    player.sendActionBar(MessageUtils.parse(entryActionbar))
                }
            }
        }

        // ── Leaving old regions ───────────────────────────────────────────────
        val leftIds = currentRegions.filter { it !in newRegionIds }
        // Exit triggers run after all entry triggers. Stepping straight from region A into region
        // B therefore shows B's greeting before A's farewell.
        for (rid in leftIds) {
            val region = manager.getRegion(rid) ?: continue

            // Run exit action triggers
            region.getFlag(Flags.EXIT_ACTIONS).forEach { action ->
                action.execute(player)
            }

            // Farewell message
            val farewell = region.getFlag(Flags.FAREWELL)
            if (farewell.isNotEmpty()) {
                player.sendMessage(MessageUtils.parse(farewell))
            }
        }
    }

    /**
     * Enable or disable flight for [player] based on [regions] flag settings.
     * The first region whose FLY flag is set decides.
     */
    private fun updateFlight(player: Player, regions: List<Region>) {
        // Bypassing players keep whatever flight state they already have.
        if (player.hasPermission("polyguard.bypass.fly") || player.hasPermission("polyguard.bypass.*")) return

        var flyState = FlagState.UNSET
        // The first region in list order with a non-UNSET FLY flag decides. For example, FLY
        // values [UNSET, DENY, ALLOW] give DENY. The result depends on the order
        // getApplicableRegions returns.
        for (region in regions) {
            val state = region.getFlag(Flags.FLY)
            if (state != FlagState.UNSET) {
                flyState = state
                break
            }
        }

        // With UNSET, flight is left as is. Permission granted in an ALLOW region persists after
        // moving onto unflagged ground until a DENY region is reached.
        when (flyState) {
            FlagState.ALLOW -> player.allowFlight = true
            FlagState.DENY  -> {
                player.allowFlight = false
                player.isFlying    = false
            }
            else -> {}  // don't touch flight state if no flag set
        }
    }
}
