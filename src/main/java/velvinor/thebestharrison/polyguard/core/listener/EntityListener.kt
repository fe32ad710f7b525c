/*
 * Guards entity-driven events with region flags. Each handler picks the flag that matches the
 * entity or cause and asks the shared check helper at a relevant location. On denial it cancels
 * the event, empties an explosion's block list or zeroes dropped experience. check lets the first
 * region with an explicit ALLOW or DENY decide. It treats a missing world, no regions or no
 * explicit state as allowed, except for GRAVITY.
 */
package velvinor.thebestharrison.polyguard.core.listener

import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.entity.Creeper
import org.bukkit.entity.DragonFireball
import org.bukkit.entity.EnderDragon
import org.bukkit.entity.Enderman
import org.bukkit.entity.FallingBlock
import org.bukkit.entity.Fireball
import org.bukkit.entity.Ghast
import org.bukkit.entity.LargeFireball
import org.bukkit.entity.Phantom
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.entity.Ravager
import org.bukkit.entity.Sheep
import org.bukkit.entity.Silverfish
import org.bukkit.entity.TNTPrimed
import org.bukkit.entity.Wither
import org.bukkit.entity.WitherSkull
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.EntityBlockFormEvent
import org.bukkit.event.entity.CreatureSpawnEvent
import org.bukkit.event.entity.EntityChangeBlockEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.EntityExplodeEvent
import org.bukkit.event.entity.EntityInteractEvent
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityRegainHealthEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.EntityToggleGlideEvent
import org.bukkit.event.entity.EntityToggleSwimEvent
import org.bukkit.event.raid.RaidTriggerEvent
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags

/**
 * Every handler runs at LOWEST priority with ignoreCancelled, so it sees events first and skips
 * ones that are already cancelled; later listeners can still undo its decision.
 */
class EntityListener : Listener {

    // ────────────────────────────────────────────
    //  BLOCK MANIPULATION (Endermen, Withers, etc.)
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onEntityChangeBlock(event: EntityChangeBlockEvent) {
        val entity = event.entity
        val loc = event.block.location

        // Only these six entity types are filtered; any other block-changing entity passes unless
        // it is a falling block, which is handled below.
        when (entity) {
            is Enderman      -> if (!check(loc, Flags.ENDERMAN_GRIEF))      event.isCancelled = true
            is Wither        -> if (!check(loc, Flags.WITHER_BLOCK_BREAK))  event.isCancelled = true
            is EnderDragon   -> if (!check(loc, Flags.DRAGON_BLOCK_BREAK))  event.isCancelled = true
            is Ravager       -> if (!check(loc, Flags.RAVAGER_GRIEF))       event.isCancelled = true
            is Silverfish    -> if (!check(loc, Flags.SILVERFISH_INFEST))   event.isCancelled = true
            is Sheep         -> if (!check(loc, Flags.SHEEP_EAT_GRASS))     event.isCancelled = true
            else             -> {}
        }

        // Because check returns false for GRAVITY at the first region without an explicit state,
        // falling blocks are stopped inside regions by default.
        if (entity is FallingBlock && !check(loc, Flags.GRAVITY))
            event.isCancelled = true
    }

    // ────────────────────────────────────────────
    //  MOB TARGETING
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onMobTarget(event: EntityTargetEvent) {
        // Only targeting of players is governed, and the flag is read at the mob's location, not
        // the player's.
        if (event.target !is Player) return
        if (!check(event.entity.location, Flags.MOB_TARGETING))
            event.isCancelled = true
    }

    // ────────────────────────────────────────────
    //  COMBAT
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onMobDamage(event: EntityDamageByEntityEvent) {
        val damager = event.damager
        // All flags below are read where the victim stands, not where the attacker is.
        val loc = event.entity.location

        // A creeper that passes this still falls through to the MOB_DAMAGE check below, since it
        // is neither a player nor a projectile.
        if (damager is Creeper && !check(loc, Flags.CREEPER_DAMAGE)) {
            event.isCancelled = true
            return
        }
        // A fireball allowed here is a projectile, so it is checked again against MOB_DAMAGE when
        // its shooter is not a player.
        if (damager is Fireball || damager is LargeFireball || damager is DragonFireball || damager is Ghast) {
            if (!check(loc, Flags.GHAST_FIREBALL)) { event.isCancelled = true; return }
        }
        // Direct player hits and projectiles fired by players are never checked here; every other
        // damager needs MOB_DAMAGE.
        if (damager !is Player && damager !is Projectile) {
            if (!check(loc, Flags.MOB_DAMAGE)) event.isCancelled = true
        } else if (damager is Projectile && damager.shooter !is Player) {
            if (!check(loc, Flags.MOB_DAMAGE)) event.isCancelled = true
        }
    }

    // ────────────────────────────────────────────
    //  CROP / FARMLAND TRAMPLE
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onCropTrample(event: EntityInteractEvent) {
        val block = event.block
        // EntityInteractEvent covers non-player entities, so this handles mobs stepping on
        // farmland or turtle eggs; other block types pass.
        when (block.type) {
            Material.FARMLAND -> {
                val loc = block.location
                if (!check(loc, Flags.CROP_TRAMPLE)) event.isCancelled = true
            }
            Material.TURTLE_EGG -> {
                val loc = block.location
                if (!check(loc, Flags.TURTLE_EGG_TRAMPLE)) event.isCancelled = true
            }
            else -> {}
        }
    }

    // ────────────────────────────────────────────
    //  SPAWNING
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onSpawn(event: CreatureSpawnEvent) {
        val reason = event.spawnReason
        val entity = event.entity
        val loc = event.location

        // Checks run in order and the first denial returns: patrols first, then phantoms from any
        // spawn reason, then the natural-style reasons.
        if (reason == CreatureSpawnEvent.SpawnReason.PATROL && !check(loc, Flags.PATROL_SPAWN)) {
            event.isCancelled = true; return
        }
        if (entity is Phantom && !check(loc, Flags.PHANTOM_SPAWN)) {
            event.isCancelled = true; return
        }
        // Any reason outside these four, such as SPAWNER_EGG or BREEDING, never consults
        // MOB_SPAWNING.
        if (reason in listOf(
                CreatureSpawnEvent.SpawnReason.NATURAL,
                CreatureSpawnEvent.SpawnReason.CHUNK_GEN,
                CreatureSpawnEvent.SpawnReason.DEFAULT,
                CreatureSpawnEvent.SpawnReason.SPAWNER)) {
            if (!check(loc, Flags.MOB_SPAWNING)) event.isCancelled = true
        }
    }

    // ────────────────────────────────────────────
    //  EXPLOSIONS
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onExplode(event: EntityExplodeEvent) {
        // The first matching type wins; an explosion from an entity of any other type is left
        // untouched.
        val flag = when (event.entity) {
            is TNTPrimed    -> Flags.TNT
            is Creeper      -> Flags.CREEPER_EXPLOSION
            is Wither, is WitherSkull               -> Flags.WITHER_BLOCK_BREAK
            is Fireball, is LargeFireball, is Ghast -> Flags.GHAST_FIREBALL
            is EnderDragon                          -> Flags.DRAGON_BLOCK_BREAK
            else -> null
        } ?: return

        val loc = event.location
        // Clearing blockList instead of cancelling lets the explosion still happen and hurt
        // entities while sparing the blocks.
        if (!check(loc, flag)) event.blockList().clear()
    }

    // ────────────────────────────────────────────
    //  OTHER ENTITY EVENTS
    // ────────────────────────────────────────────
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onGlide(event: EntityToggleGlideEvent) {
        // Only starting to glide is checked; stopping is always allowed.
        if (!event.isGliding) return
        val loc = event.entity.location
        if (!check(loc, Flags.GLIDING)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onSwim(event: EntityToggleSwimEvent) {
        // Only players are checked, and only when they start swimming.
        if (event.entity !is Player) return
        if (!event.isSwimming) return
        val loc = event.entity.location
        if (!check(loc, Flags.SWIMMING)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onFrostWalker(event: EntityBlockFormEvent) {
        // Every block an entity forms here is governed by FROST_WALKER, whatever formed it.
        val loc = event.block.location
        if (!check(loc, Flags.FROST_WALKER)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onDeath(event: EntityDeathEvent) {
        val loc = event.entity.location
        // Only the experience is removed; item drops are left alone.
        if (!check(loc, Flags.EXP_DROPS)) event.droppedExp = 0
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onRegainHealth(event: EntityRegainHealthEvent) {
        // Mob healing is never filtered; players are checked at their own location.
        if (event.entity !is Player) return
        val loc = event.entity.location
        if (!check(loc, Flags.REGAIN_HEALTH)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onRaid(event: RaidTriggerEvent) {
        // The flag is read at the raid's location rather than the triggering player's.
        val loc = event.raid.location
        if (!check(loc, Flags.RAID_START)) event.isCancelled = true
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    fun onMobPickup(event: EntityPickupItemEvent) {
        // Players are excluded; mobs are checked where the item lies.
        if (event.entity is Player) return
        val loc = event.item.location
        if (!check(loc, Flags.MOB_PICKUP_ITEMS)) event.isCancelled = true
    }

    // ────────────────────────────────────────────
    //  HELPERS
    // ────────────────────────────────────────────
    private fun check(loc: Location, flag: Flag<FlagState>): Boolean {
        // A location with no world is treated as allowed.
        val manager = RegionContainer.get(loc.world ?: return true)
        val regions = manager.getApplicableRegions(loc)
        // Outside every region each flag is allowed, GRAVITY included.
        if (regions.isEmpty()) return true

        // Regions are visited in the order getApplicableRegions returns them, and the first
        // explicit state decides. Example: for regions [A unset, B DENY], MOB_DAMAGE skips A and
        // returns false at B, but GRAVITY already returns false at the unset A.
        for (region in regions) {
            when (region.getFlag(flag)) {
                FlagState.DENY  -> return false
                FlagState.ALLOW -> return true
                else -> if (flag == Flags.GRAVITY) return false
            }
        }
        // This is reached only when every region leaves a non-GRAVITY flag unset.
        return true
    }
}
