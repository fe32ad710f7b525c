/*
 * Checks region protection end to end by sending players' actions and raw Bukkit events into a
 * host that has spawn and reading whether each event was cancelled. The tests cover PvP and damage
 * flags, how unset flags treat owners, members and others, the BUILD, CONTAINER_ACCESS and
 * INTERACT flags deciding for flags they cover, bypass permissions, and one case per miscellaneous
 * flag. Each test starts from setUp, which places Bob at 5,64,5 and Carl at 6,64,6 inside spawn
 * and sets build, interact and container-access to ALLOW on __global__.
 */
package velvinor.thebestharrison.polyguard

import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.bukkit.Material
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.ExperienceOrb
import org.bukkit.entity.Item
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.ThrownPotion
import org.bukkit.entity.Vehicle
import org.bukkit.event.Event
import org.bukkit.event.block.Action
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent.DamageCause
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityPotionEffectEvent
import org.bukkit.event.entity.FoodLevelChangeEvent
import org.bukkit.event.entity.LingeringPotionSplashEvent
import org.bukkit.event.entity.PotionSplashEvent
import org.bukkit.event.hanging.HangingBreakByEntityEvent
import org.bukkit.event.player.*
import org.bukkit.event.vehicle.VehicleDamageEvent
import org.bukkit.inventory.ItemStack
import org.junit.jupiter.api.Test

class ProtectionTest : HostTest() {

    /**
     * Setting the three broad flags to ALLOW on __global__ means that only what a test sets on
     * spawn changes the outcome.
     */
    private fun Host.setUp() = run("join Carl", "Bob move 5 64 5", "Carl move 6 64 6", "Ann /pg flag __global__ build ALLOW", "Ann /pg flag __global__ interact ALLOW", "Ann /pg flag __global__ container-access ALLOW")

    @Test
    fun `PvP, animals, damage causes and invincibility`() {
        val host = withSpawn().apply { setUp() }
        host.run("Ann /pg flag spawn pvp DENY", "Ann /pg flag spawn damage-animals DENY", "Ann /pg flag spawn armor-stand DENY")
        val pvp = host.run("Bob attack Carl")
        assertContains(pvp, "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴ'ᴛ ꜰɪɢʜᴛ ᴘʟᴀʏᴇʀꜱ ʜᴇʀᴇ!")
        assertContains(pvp, "[host] EntityDamageByEntityEvent cancelled")
        // An arrow shot by Bob counts as Bob attacking, so pvp DENY cancels the projectile hit
        // too.
        val arrow = host.entity("ARROW", 5.0, 65.0, 5.0).apply { shooter = host.player("Bob") }
        assertTrue(host.cancels(EntityDamageByEntityEvent(arrow, host.player("Carl"), DamageCause.PROJECTILE, 1.0)))
        assertContains(host.run("Bob attack COW 5 64 5"), "[host] EntityDamageByEntityEvent cancelled")
        assertContains(host.run("Bob attack ARMOR_STAND 5 64 5"), "[host] EntityDamageByEntityEvent cancelled")
        // ZOMBIE is not covered by damage-animals, and the cow at 50,64,50 lies outside spawn, so
        // both attacks go ahead.
        assertContains(host.run("Bob attack ZOMBIE 5 64 5"), "[host] EntityDamageByEntityEvent went ahead")
        assertContains(host.run("Bob attack COW 50 64 50"), "[host] EntityDamageByEntityEvent went ahead")

        host.run("Ann /pg flag spawn fall-damage DENY", "Ann /pg flag spawn fire-damage DENY", "Ann /pg flag spawn firework-damage DENY")
        assertContains(host.run("Bob damage FALL 3"), "[host] EntityDamageEvent cancelled")
        assertContains(host.run("Bob damage LAVA 3"), "[host] EntityDamageEvent cancelled")
        // No flag covers VOID, so it passes until invincibility ALLOW cancels every cause, VOID
        // included.
        assertContains(host.run("Bob damage VOID 3"), "[host] EntityDamageEvent went ahead")
        val firework = host.entity("FIREWORK_ROCKET", 5.0, 65.0, 5.0)
        assertTrue(host.cancels(EntityDamageByEntityEvent(firework, host.player("Bob"), DamageCause.ENTITY_EXPLOSION, 1.0)))
        host.run("Ann /pg flag spawn invincibility ALLOW")
        assertContains(host.run("Bob damage VOID 3"), "[host] EntityDamageEvent cancelled")
        // Invincibility holds only inside spawn: Carl falls at 50,64,50 and the damage lands.
        assertContains(host.run("Carl move 50 64 50", "Carl damage FALL 3"), "[host] EntityDamageEvent went ahead")
        // Carl's earlier hits were all cancelled, so he loses only the 3 fall damage: 20 − 3 = 17.
        assertEquals(17.0, host.player("Carl").health)
    }

    @Test
    fun `explicit DENY and ALLOW, and unset protection flags for owners, members and others`() {
        val host = withSpawn().apply { setUp() }
        // Clearing block-break leaves it unset. Then Bob as member and Dan as owner may break
        // inside spawn, Carl may not, and outside spawn anyone may.
        host.run("join Dan", "Dan move 4 64 4", "Ann /pg flag spawn block-break clear", "Ann /pg addmember spawn Bob", "Ann /pg addowner spawn Dan")
        assertContains(host.run("Bob break 5 64 5"), "[host] BlockBreakEvent went ahead")
        assertContains(host.run("Dan break 4 64 4"), "[host] BlockBreakEvent went ahead")
        assertContains(host.run("Carl break 6 64 6"), "[host] BlockBreakEvent cancelled")
        assertContains(host.run("Carl break 50 64 50"), "[host] BlockBreakEvent went ahead")
        host.run("Ann /pg flag spawn block-break ALLOW")
        assertContains(host.run("Carl break 6 64 6"), "[host] BlockBreakEvent went ahead")
        // An explicit DENY stops even the member Bob.
        host.run("Ann /pg flag spawn block-break DENY")
        assertContains(host.run("Bob break 5 64 5"), "[host] BlockBreakEvent cancelled")
        assertContains(host.run("Bob place STONE 5 64 5"), "[host] BlockPlaceEvent cancelled")
        assertEquals(Material.GRASS_BLOCK, host.block(5, 63, 5).type)
    }

    @Test
    fun `BUILD, CONTAINER_ACCESS and INTERACT decide for the flags below them`() {
        val host = withSpawn().apply { setUp() }
        host.block(3, 64, 3).type = Material.CHEST
        host.block(4, 64, 4).type = Material.LEVER
        host.run("Ann /pg addmember spawn Bob", "Ann /pg flag spawn block-place clear")
        // With block-place unset and build not yet denied, the member Bob may place.
        assertContains(host.run("Bob place STONE 5 64 5"), "[host] BlockPlaceEvent went ahead")
        host.run("Ann /pg flag spawn build DENY")
        // build DENY now decides for the unset block-place and refuses the member too.
        assertContains(host.run("Bob place STONE 5 65 5"), "[host] BlockPlaceEvent cancelled")
        val opened = host.run("Bob right 3 64 3")
        assertContains(opened, "[Bob menu] CHEST")
        assertContains(opened, "[host] PlayerInteractEvent went ahead")
        host.run("Ann /pg flag spawn container-access DENY")
        // container-access DENY refuses the chest, so no menu opens. The lever below still works
        // because interact is not yet denied.
        val refused = host.run("Bob right 3 64 3")
        assertContains(refused, "[Bob] [ᴘᴏʟʏɢᴜᴀʀᴅ] ʏᴏᴜ ᴄᴀɴ'ᴛ ᴜꜱᴇ ᴛʜɪꜱ ʜᴇʀᴇ!")
        assertFalse(refused.any { "[Bob menu]" in it })
        assertContains(host.run("Bob right 4 64 4"), "[host] PlayerInteractEvent went ahead")
        host.run("Ann /pg flag spawn interact DENY")
        assertContains(host.run("Bob right 4 64 4"), "[host] PlayerInteractEvent cancelled")
        host.block(6, 63, 6).type = Material.FARMLAND
        // Carl stepping onto farmland counts as an interaction, so interact DENY cancels the
        // trampling.
        assertContains(host.run("Carl step 6 63 6"), "[host] PlayerInteractEvent cancelled")
    }

    @Test
    fun `bypass permissions pass every check, or the one flag they name`() {
        val host = withSpawn().apply { setUp() }
        host.run("perm Carl polyguard.bypass.block-break true")
        // The bypass names only block-break, so Carl's break passes while his place at the same
        // spot is still cancelled.
        assertContains(host.run("Carl break 6 64 6"), "[host] BlockBreakEvent went ahead")
        assertContains(host.run("Carl place STONE 6 64 6"), "[host] BlockPlaceEvent cancelled")
        assertContains(host.run("Ann break 6 64 6"), "[host] BlockBreakEvent went ahead")
        // Ann passes until both the wildcard and the block-break bypass are set false for her, so
        // either permission alone is enough.
        host.run("perm Ann polyguard.bypass.* false", "perm Ann polyguard.bypass.block-break false")
        assertContains(host.run("Ann break 6 64 6"), "[host] BlockBreakEvent cancelled")
    }

    @Test
    fun `items, buckets, vehicles, hunger, chat, commands, sleep, fishing, harvest and experience`() {
        val host = withSpawn().apply { setUp() }
        host.run("Ann /pg addmember spawn Bob")
        val bob = host.player("Bob")
        val block = host.block(5, 64, 5)
        // Turns the block at 5,64,5 into type and builds a right-click on it with item, so one
        // block serves vehicle-place, enderpearl, honey-harvest and copper-wax.
        fun clicked(type: Material, item: Material) = PlayerInteractEvent(bob, Action.RIGHT_CLICK_BLOCK, ItemStack(item), host.block(5, 64, 5).also { it.type = type })
        // Each case is a lambda, so its event and any entity it needs are built only when
        // assertDecides calls it.
        val cases = mapOf<String, () -> Event>(
            "hunger-drain" to { FoodLevelChangeEvent(bob, 19) },
            "fishing" to { PlayerFishEvent(bob) },
            "sleep" to { PlayerBedEnterEvent(bob, block) },
            "sweet-berry-harvest" to { PlayerHarvestBlockEvent(bob, block) },
            "exp-pickup" to { PlayerPickupExperienceEvent(bob, host.entity("EXPERIENCE_ORB", 5.0, 64.0, 5.0) as ExperienceOrb) },
            "item-pickup" to { EntityPickupItemEvent(bob, host.entity("ITEM", 5.0, 64.0, 5.0) as Item) },
            "item-drop" to { PlayerDropItemEvent(bob, host.entity("ITEM", 5.0, 64.0, 5.0) as Item) },
            "bucket-empty" to { PlayerBucketEmptyEvent(bob, block) },
            "bucket-fill" to { PlayerBucketFillEvent(bob, block) },
            "vehicle-destroy" to { VehicleDamageEvent(host.entity("MINECART", 5.0, 64.0, 5.0) as Vehicle, bob, 1.0) },
            "vehicle-place" to { clicked(Material.STONE, Material.MINECART) },
            "enderpearl" to { clicked(Material.STONE, Material.ENDER_PEARL) },
            "honey-harvest" to { clicked(Material.BEEHIVE, Material.GLASS_BOTTLE) },
            "copper-wax" to { clicked(Material.COPPER_BLOCK, Material.HONEYCOMB) },
            "potion-use" to { PlayerItemConsumeEvent(bob, ItemStack(Material.POTION)) },
            "chat" to { AsyncPlayerChatEvent(bob, "hi") },
            "commands" to { PlayerCommandPreprocessEvent(bob, "/pg list") },
            "villager-trade" to { PlayerInteractEntityEvent(bob, host.entity("VILLAGER", 5.0, 64.0, 5.0)) },
            "ride" to { PlayerInteractEntityEvent(bob, host.entity("HORSE", 5.0, 64.0, 5.0)) },
            "armor-stand" to { PlayerInteractAtEntityEvent(bob, host.entity("ARMOR_STAND", 5.0, 64.0, 5.0) as ArmorStand) },
            "item-frame" to { HangingBreakByEntityEvent(host.entity("ITEM_FRAME", 5.0, 64.0, 5.0) as ItemFrame, bob) },
            "potion-splash" to { LingeringPotionSplashEvent(host.entity("POTION", 5.0, 64.0, 5.0) as ThrownPotion) },
            "beacons" to { EntityPotionEffectEvent(bob, EntityPotionEffectEvent.Cause.BEACON) }
        )
        for ((flag, event) in cases) {
            host.run("Ann /pg flag __global__ $flag ALLOW")
            host.assertDecides(flag, event)
        }
        host.block(6, 64, 6).type = Material.COPPER_BLOCK
        host.block(7, 64, 7).type = Material.BEEHIVE
        host.run("Ann /pg flag spawn copper-wax DENY", "Ann /pg flag spawn honey-harvest DENY", "Ann /pg flag spawn enderpearl DENY", "Ann /pg flag spawn vehicle-place DENY")
        // With those four flags denied, left-clicking the beehive with shears, right-clicking
        // copper with a pickaxe and left-clicking it with an axe are not covered and go ahead.
        assertContains(host.run("Bob hold SHEARS", "Bob left 7 64 7"), "[host] PlayerInteractEvent went ahead")
        assertContains(host.run("Bob hold IRON_PICKAXE", "Bob right 6 64 6"), "[host] PlayerInteractEvent went ahead")
        assertContains(host.run("Bob hold IRON_AXE", "Bob left 6 64 6"), "[host] PlayerInteractEvent went ahead")
        // Right-clicking copper while still holding the iron axe is refused, so copper-wax covers
        // the axe as well as honeycomb.
        assertContains(host.run("Bob right 6 64 6"), "[host] PlayerInteractEvent cancelled")
        // A right-click into the air with a held ender pearl or boat is stopped from using the
        // item. That shows vehicle-place covers boats thrown without a clicked block.
        assertContains(host.run("Bob hold ENDER_PEARL", "Bob right"), "[host] the held ENDER_PEARL was not used")
        assertContains(host.run("Bob hold OAK_BOAT", "Bob right"), "[host] the held OAK_BOAT was not used")
        assertContains(host.run("Ann /pg flag spawn vehicle-place ALLOW", "Bob right"), "[host] the held OAK_BOAT was used")
        // Bob starts with intensity 1.0, and potion-splash DENY must bring his share to 0.0.
        val splash = PotionSplashEvent(host.entity("POTION", 5.0, 64.0, 5.0) as ThrownPotion, mutableMapOf<LivingEntity, Double>(bob to 1.0))
        host.run("Ann /pg flag spawn potion-splash DENY")
        host.server.pluginManager.callEvent(splash)
        assertEquals(0.0, splash.getIntensity(bob))
    }
}
