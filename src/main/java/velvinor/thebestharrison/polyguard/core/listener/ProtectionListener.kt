/*
 * Enforces region flags on player and entity actions by handling Bukkit and Paper events at
 * HIGHEST priority and cancelling or weakening the event when a flag forbids it. Most handlers
 * pass the acting player, a location and a flag to check, which finds the regions at that location
 * through RegionContainer, honours bypass permissions, consults a parent flag and falls back to
 * owner or member status for protection flags. A denied action then usually gets a message through
 * sendDeny. The damage, splash and beacon handlers read region flags directly without a player
 * check, so no bypass permission applies to them. The listener holds no state of its own, so every
 * decision comes from region data at event time.
 */
package velvinor.thebestharrison.polyguard.core.listener

import com.destroystokyo.paper.event.player.PlayerPickupExperienceEvent
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.block.Container
import org.bukkit.entity.AbstractHorse
import org.bukkit.entity.Animals
import org.bukkit.entity.ArmorStand
import org.bukkit.entity.Entity
import org.bukkit.entity.Firework
import org.bukkit.entity.ItemFrame
import org.bukkit.entity.Player
import org.bukkit.entity.Projectile
import org.bukkit.entity.Tameable
import org.bukkit.entity.Villager
import org.bukkit.entity.WaterMob
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.block.Action
import org.bukkit.event.block.BlockBreakEvent
import org.bukkit.event.block.BlockPlaceEvent
import org.bukkit.event.entity.EntityDamageByEntityEvent
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityPickupItemEvent
import org.bukkit.event.entity.EntityPotionEffectEvent
import org.bukkit.event.entity.FoodLevelChangeEvent
import org.bukkit.event.entity.LingeringPotionSplashEvent
import org.bukkit.event.entity.PotionSplashEvent
import org.bukkit.event.hanging.HangingBreakByEntityEvent
import org.bukkit.event.inventory.InventoryOpenEvent
import org.bukkit.event.player.AsyncPlayerChatEvent
import org.bukkit.event.player.PlayerBedEnterEvent
import org.bukkit.event.player.PlayerBucketEmptyEvent
import org.bukkit.event.player.PlayerBucketFillEvent
import org.bukkit.event.player.PlayerCommandPreprocessEvent
import org.bukkit.event.player.PlayerDropItemEvent
import org.bukkit.event.player.PlayerFishEvent
import org.bukkit.event.player.PlayerHarvestBlockEvent
import org.bukkit.event.player.PlayerInteractAtEntityEvent
import org.bukkit.event.player.PlayerInteractEntityEvent
import org.bukkit.event.player.PlayerInteractEvent
import org.bukkit.event.player.PlayerItemConsumeEvent
import org.bukkit.event.vehicle.VehicleDamageEvent
import org.bukkit.inventory.EquipmentSlot
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.Flag
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.region.flag.StateFlag
import velvinor.thebestharrison.polyguard.util.MessageUtils

/**
 * Must be registered with the plugin manager to receive events; every handler runs at HIGHEST and
 * all but onInteract skip events already cancelled.
 */
class ProtectionListener : Listener {

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBlockBreak(event: BlockBreakEvent) {
        // BLOCK_BREAK is a protection flag, so unless some region allows it only owners and
        // members may break; BUILD=DENY also blocks it through the parent flag.
        if (!check(event.player, event.block.location, Flags.BLOCK_BREAK)) {
            event.isCancelled = true
            sendDeny(event.player, "ʙʀᴇᴀᴋ ʙʟᴏᴄᴋꜱ")
            return
        }
        
        // Reached only when breaking is allowed; EXP_DROPS is not a protection flag, so only an
        // explicit DENY zeroes the experience while the block still breaks.
        if (!check(event.player, event.block.location, Flags.EXP_DROPS)) {
            event.expToDrop = 0
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBlockPlace(event: BlockPlaceEvent) {
        // Same rule as breaking: BLOCK_PLACE with BUILD as parent, and an owner or member fallback
        // when both are unset.
        if (!check(event.player, event.block.location, Flags.BLOCK_PLACE)) {
            event.isCancelled = true
            sendDeny(event.player, "ᴘʟᴀᴄᴇ ʙʟᴏᴄᴋꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPVP(event: EntityDamageByEntityEvent) {
        // Only players, or projectiles shot by a player, count as attackers; damage from mobs or
        // the environment is left alone here.
        val attacker = getAttacker(event) ?: return
        val target = event.entity
        
        // Branch order matters: a target matching several types takes the first branch, and
        // targets matching none, such as hostile mobs, are never checked.
        if (target is Player) {
            // PVP is not a protection flag, so the hit goes through unless some region sets it to
            // DENY; bypass is judged on the attacker, not the victim.
            if (!check(attacker, target.location, Flags.PVP)) {
                event.isCancelled = true
                sendDeny(attacker, "ꜰɪɢʜᴛ ᴘʟᴀʏᴇʀꜱ")
            }
        } else if (target is Animals || target is Tameable || target is AbstractHorse || target is WaterMob) {
            // DAMAGE_ANIMALS is not a protection flag either, so only an explicit DENY protects
            // pets, horses and water mobs.
            if (!check(attacker, target.location, Flags.DAMAGE_ANIMALS)) {
                event.isCancelled = true
                sendDeny(attacker, "ᴅᴀᴍᴀɢᴇ ᴀɴɪᴍᴀʟꜱ")
            }
        } else if (target is ArmorStand) {
            // Hitting an armour stand uses the same ARMOR_STAND flag as right-clicking one, and
            // its parent INTERACT=DENY also blocks it.
            if (!check(attacker, target.location, Flags.ARMOR_STAND)) {
                event.isCancelled = true
                sendDeny(attacker, "ɪɴᴛᴇʀᴀᴄᴛ ᴡɪᴛʜ ᴀʀᴍᴏʀ ꜱᴛᴀɴᴅꜱ")
            }
        } else if (target is ItemFrame) {
            // This covers hitting the frame entity; breaking it off the wall is handled by
            // onHangingBreak.
            if (!check(attacker, target.location, Flags.ITEM_FRAME)) {
                event.isCancelled = true
                sendDeny(attacker, "ɪɴᴛᴇʀᴀᴄᴛ ᴡɪᴛʜ ɪᴛᴇᴍ ꜰʀᴀᴍᴇꜱ")
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onEntityDamage(event: EntityDamageEvent) {
        // Only players are shielded by these flags, and bypass permissions are not consulted in
        // this handler.
        val player = event.entity as? Player ?: return
        // Regions are visited in the order getApplicableRegions returns them, and the first one
        // that grants invincibility or denies the current cause cancels the damage.
        val regions = RegionContainer.get(player.world).getApplicableRegions(player.location)
        
        for (region in regions) {
            // INVINCIBILITY protects on ALLOW, the opposite sense of the damage flags below, which
            // protect on DENY.
            if (region.getFlag(Flags.INVINCIBILITY) == FlagState.ALLOW) {
                event.isCancelled = true
                return
            }
            
            // Handle specific damage causes based on flags
            val cause = event.cause
            // Each cause maps to at most one flag, and causes not listed are never cancelled.
            // Example: LAVA falls into the fire group, so FIRE_DAMAGE=DENY in any applicable
            // region stops it.
            val shouldCancel: Boolean = when {
                cause == EntityDamageEvent.DamageCause.FALL -> region.getFlag(Flags.FALL_DAMAGE) == FlagState.DENY
                cause == EntityDamageEvent.DamageCause.WITHER -> region.getFlag(Flags.WITHER_DAMAGE) == FlagState.DENY
                cause == EntityDamageEvent.DamageCause.DRAGON_BREATH -> region.getFlag(Flags.DRAGON_DAMAGE) == FlagState.DENY
                (cause == EntityDamageEvent.DamageCause.CONTACT || cause == EntityDamageEvent.DamageCause.CRAMMING) -> region.getFlag(Flags.CONTACT_DAMAGE) == FlagState.DENY
                (cause == EntityDamageEvent.DamageCause.FIRE || cause == EntityDamageEvent.DamageCause.FIRE_TICK || cause == EntityDamageEvent.DamageCause.LAVA || cause == EntityDamageEvent.DamageCause.HOT_FLOOR) -> region.getFlag(Flags.FIRE_DAMAGE) == FlagState.DENY
                cause == EntityDamageEvent.DamageCause.DROWNING -> region.getFlag(Flags.DROWNING_DAMAGE) == FlagState.DENY
                cause == EntityDamageEvent.DamageCause.SUFFOCATION -> region.getFlag(Flags.SUFFOCATION_DAMAGE) == FlagState.DENY
                // The by-entity subtype also reaches this handler, which is what allows the
                // damager to be inspected; any non-firework damager gives false.
                cause == EntityDamageEvent.DamageCause.ENTITY_EXPLOSION -> {
                    // Only explosions caused by fireworks
                    (event is EntityDamageByEntityEvent && event.damager is Firework && region.getFlag(Flags.FIREWORK_DAMAGE) == FlagState.DENY)
                }
                else -> false
            }
            
            if (shouldCancel) {
                event.isCancelled = true
                return
            }
        }
    }

    /**
     * Registered without ignoreCancelled so the air-click case noted below still reaches the item
     * checks.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onInteract(event: PlayerInteractEvent) {
        // A click in the air fires cancelled, yet its item is still used
        if (event.isCancelled && event.clickedBlock != null) return

        // Trampling via PHYSICAL actions (turtle eggs, farmland)
        if (event.action == Action.PHYSICAL) {
            // Physical actions on blocks other than turtle eggs and farmland fall through to the
            // general checks, where pressure plates map to USE.
            val block = event.clickedBlock ?: return
            if (block.type == Material.TURTLE_EGG) {
                if (!check(event.player, block.location, Flags.TURTLE_EGG_TRAMPLE)) {
                    event.isCancelled = true
                }
                // Returns even when allowed, so trampling never reaches the INTERACT master toggle
                // below.
                return
            }
            if (block.type == Material.FARMLAND) {
                if (!check(event.player, block.location, Flags.CROP_TRAMPLE)) {
                    event.isCancelled = true
                }
                return
            }
        }

        // Skip off-hand clicks to avoid double-firing; physical actions always pass
        if (event.action != Action.PHYSICAL && event.hand != EquipmentSlot.HAND) return

        val block = event.clickedBlock
        // Left clicks in the air end here; right clicks in the air continue with the player's own
        // location so item checks still apply.
        if (block == null && event.action != Action.RIGHT_CLICK_AIR) return
        val player = event.player
        val loc = block?.location ?: player.location

        // 1. General Block Interaction (Master toggle)
        if (block != null && !check(player, loc, Flags.INTERACT)) {
            // Cancelled without a message, including when stepping on plates. Because INTERACT is
            // a protection flag, a non-member with it unset is stopped here before any finer flag
            // is consulted.
            event.isCancelled = true
            return
        }

        // 2. Honey & Wax (Tool checks)
        val itemType = event.item?.type
        
        // Only a glass bottle or shears on a beehive or bee nest counts as honey harvesting; other
        // items fall through to the generic checks.
        if (event.action == Action.RIGHT_CLICK_BLOCK && (block?.type == Material.BEEHIVE || block?.type == Material.BEE_NEST) && itemType != null && (itemType == Material.GLASS_BOTTLE || itemType == Material.SHEARS)) {
            if (!check(player, loc, Flags.HONEY_HARVEST)) {
                event.isCancelled = true
                sendDeny(player, "ʜᴀʀᴠᴇꜱᴛ ʜᴏɴᴇʏ")
                return
            }
        }

        // Matches any block whose name contains COPPER and any item ending in _AXE; for example
        // DIAMOND_AXE matches but DIAMOND_PICKAXE does not, since its last four characters are
        // KAXE.
        if (event.action == Action.RIGHT_CLICK_BLOCK && block != null && block.type.name.contains("COPPER") && itemType != null && 
            (itemType == Material.HONEYCOMB || itemType.name.endsWith("_AXE"))) {
            if (!check(player, loc, Flags.COPPER_WAX)) {
                event.isCancelled = true
                sendDeny(player, "ᴡᴀx ᴏʀ ꜱᴄʀᴀᴘᴇ ᴄᴏᴘᴘᴇʀ")
                return
            }
        }

        // 3. Specific Block Interactions
        val blockFlag = when {
            // Conditions are tried top to bottom and the substring tests are broad: ENDER_CHEST
            // and TRAPPED_CHEST both map to CHEST_ACCESS, and OAK_TRAPDOOR already matches the
            // DOOR test.
            block == null -> null
            block.type.name.contains("CHEST") -> Flags.CHEST_ACCESS
            block.type == Material.BARREL -> Flags.BARREL_ACCESS
            block.type.name.contains("SHULKER") -> Flags.SHULKER_ACCESS
            block.type.name.contains("ANVIL") -> Flags.ANVIL_USE
            block.type == Material.CRAFTING_TABLE -> Flags.WORKBENCH_USE
            block.type == Material.ENCHANTING_TABLE -> Flags.ENCHANT_USE
            block.type == Material.BREWING_STAND -> Flags.BREWING_USE
            block.type == Material.JUKEBOX -> Flags.JUKEBOX_USE
            block.type == Material.NOTE_BLOCK -> Flags.NOTE_BLOCK_USE
            block.type == Material.COMPOSTER -> Flags.COMPOSTER_USE
            block.type == Material.CAMPFIRE || block.type == Material.SOUL_CAMPFIRE -> Flags.CAMPFIRE_USE
            block.type == Material.LECTERN -> Flags.LECTERN_BOOK_TAKE
            block.type.name.contains("BUTTON") || block.type.name.contains("LEVER") || 
            block.type.name.contains("PRESSURE_PLATE") || block.type.name.contains("DOOR") || 
            block.type.name.contains("FENCE_GATE") || block.type.name.contains("TRAPDOOR") -> Flags.USE
            else -> null
        }

        // No return after cancelling, so the vehicle and item checks below still run on the same
        // click; for physical actions the cancel is silent.
        if (blockFlag != null) {
            if (!check(player, loc, blockFlag)) {
                event.isCancelled = true
                if (event.action != Action.PHYSICAL) {
                    sendDeny(player, "ᴜꜱᴇ ᴛʜɪꜱ")
                }
            }
        }

        // 4. Vehicle Placement
        if (itemType != null && (itemType.name.contains("MINECART") || itemType.name.contains("BOAT"))) {
            // The location is the clicked block, or the player's position for an air click; the
            // substring test covers every minecart and boat item name.
            if (!check(player, loc, Flags.VEHICLE_PLACE)) {
                event.isCancelled = true
                sendDeny(player, "ᴘʟᴀᴄᴇ ᴠᴇʜɪᴄʟᴇꜱ")
            }
        }
        
        // 5. Items (Potions, Ender Pearl, Chorus Fruit)
        if (itemType != null) {
            // Judged at the player's position, not the clicked block; none of these three flags is
            // a protection flag, so only an explicit DENY blocks them.
            val itemFlag = when (itemType) {
                Material.POTION, Material.SPLASH_POTION, Material.LINGERING_POTION -> Flags.POTION_USE
                Material.ENDER_PEARL -> Flags.ENDERPEARL
                Material.CHORUS_FRUIT -> Flags.CHORUS_FRUIT
                else -> null
            }
            
            if (itemFlag != null) {
                if (!check(player, player.location, itemFlag)) {
                    event.isCancelled = true
                    sendDeny(player, "ᴜꜱᴇ ᴛʜɪꜱ ɪᴛᴇᴍ")
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onConsume(event: PlayerItemConsumeEvent) {
        // Only drinkable potions are checked here; splash and lingering potions are covered by
        // onInteract and the splash handlers.
        if (event.item.type == Material.POTION) {
            if (!check(event.player, event.player.location, Flags.POTION_USE)) {
                event.isCancelled = true
                sendDeny(event.player, "ᴅʀɪɴᴋ ᴘᴏᴛɪᴏɴꜱ")
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onInventoryOpen(event: InventoryOpenEvent) {
        // Non-player viewers are ignored, and holders that are neither a block container nor an
        // entity pass without any check.
        val player = event.player as? Player ?: return
        val holder = event.inventory.holder
        
        // Use container location, or entity location, or player location as fallback
        val location = when (holder) {
            is Container -> holder.location
            is Entity -> holder.location
            else -> player.location
        }
        
        // CONTAINER_ACCESS has INTERACT as parent, so INTERACT=DENY also closes containers; a
        // chest click is checked twice, as CHEST_ACCESS in onInteract and again here.
        if (holder is Container || holder is Entity) {
            if (!check(player, location, Flags.CONTAINER_ACCESS)) {
                event.isCancelled = true
                sendDeny(player, "ᴏᴘᴇɴ ᴄᴏɴᴛᴀɪɴᴇʀꜱ")
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onEntityInteract(event: PlayerInteractEntityEvent) {
        val entity = event.rightClicked
        // Villagers map to TRADES, and any animal, tamed pet or horse to RIDE, so a plain
        // right-click on a cow is judged by RIDE; other entities pass unchecked.
        val flag = when {
            entity is ArmorStand -> Flags.ARMOR_STAND
            entity is ItemFrame -> Flags.ITEM_FRAME
            entity is Villager -> Flags.TRADES
            entity is Animals || entity is Tameable || entity is AbstractHorse -> Flags.RIDE
            else -> null
        }
        
        if (flag != null) {
            if (!check(event.player, entity.location, flag)) {
                event.isCancelled = true
                sendDeny(event.player, "ɪɴᴛᴇʀᴀᴄᴛ ᴡɪᴛʜ ᴛʜɪꜱ")
            }
        }
    }
    
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onInteractAtEntity(event: PlayerInteractAtEntityEvent) {
        // Uses the same ARMOR_STAND flag as onEntityInteract, so both paths agree for armour
        // stands.
        val entity = event.rightClicked
        if (entity is ArmorStand) {
            if (!check(event.player, entity.location, Flags.ARMOR_STAND)) {
                event.isCancelled = true
                sendDeny(event.player, "ɪɴᴛᴇʀᴀᴄᴛ ᴡɪᴛʜ ᴀʀᴍᴏʀ ꜱᴛᴀɴᴅꜱ")
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onHangingBreak(event: HangingBreakByEntityEvent) {
        // Only removals whose remover is a player are checked. Paintings are hanging entities too,
        // so they fall under ITEM_FRAME here.
        val player = event.remover as? Player ?: return
        if (!check(player, event.entity.location, Flags.ITEM_FRAME)) {
            event.isCancelled = true
            sendDeny(player, "ʙʀᴇᴀᴋ ɪᴛᴇᴍ ꜰʀᴀᴍᴇꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onPotionSplash(event: PotionSplashEvent) {
        // Judged per affected entity at its own position, so a splash across a border still
        // reaches entities outside the denied region at full strength.
        for (affected in event.affectedEntities) {
            val affectLoc = affected.location
            val regions = RegionContainer.get(affectLoc.world ?: continue).getApplicableRegions(affectLoc)
            for (region in regions) {
                if (region.getFlag(Flags.POTION_SPLASH) == FlagState.DENY) {
                    // Intensity 0 removes the effect for that entity while the potion still
                    // shatters.
                    event.setIntensity(affected, 0.0)
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onLingeringSplash(event: LingeringPotionSplashEvent) {
        // Uses the potion entity's position at impact, and any applicable region with
        // POTION_SPLASH=DENY stops the cloud entirely.
        val loc = event.entity.location
        val regions = RegionContainer.get(loc.world ?: return).getApplicableRegions(loc)
        for (region in regions) {
            if (region.getFlag(Flags.POTION_SPLASH) == FlagState.DENY) {
                event.isCancelled = true
                return
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBeaconEffect(event: EntityPotionEffectEvent) {
        // Only beacon-caused effects are filtered; effects with other causes pass this handler
        // untouched.
        if (event.cause == EntityPotionEffectEvent.Cause.BEACON) {
            val loc = event.entity.location
            val regions = RegionContainer.get(loc.world ?: return).getApplicableRegions(loc)
            for (region in regions) {
                if (region.getFlag(Flags.BEACON_EFFECTS) == FlagState.DENY) {
                    event.isCancelled = true
                    return
                }
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBucket(event: PlayerBucketEmptyEvent) {
        // The block is where the liquid lands; BUILD=DENY blocks it through the parent flag.
        if (!check(event.player, event.block.location, Flags.BUCKET_EMPTY)) {
            event.isCancelled = true
            sendDeny(event.player, "ᴇᴍᴘᴛʏ ʙᴜᴄᴋᴇᴛꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBucketFill(event: PlayerBucketFillEvent) {
        // Filling shares BUILD as parent, so a region denying BUILD stops both emptying and
        // filling.
        if (!check(event.player, event.block.location, Flags.BUCKET_FILL)) {
            event.isCancelled = true
            sendDeny(event.player, "ꜰɪʟʟ ʙᴜᴄᴋᴇᴛꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onItemPickup(event: EntityPickupItemEvent) {
        // Pickups by mobs are ignored; the item's own position decides, and no message is sent.
        val player = event.entity as? Player ?: return
        if (!check(player, event.item.location, Flags.ITEM_PICKUP)) {
            event.isCancelled = true
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onItemDrop(event: PlayerDropItemEvent) {
        // Judged at the dropped item's position; ITEM_DROP is a protection flag, so visitors
        // cannot drop items unless a region allows it.
        if (!check(event.player, event.itemDrop.location, Flags.ITEM_DROP)) {
            event.isCancelled = true
            sendDeny(event.player, "ᴅʀᴏᴘ ɪᴛᴇᴍꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onVehicleDamage(event: VehicleDamageEvent) {
        // Only direct hits whose attacker is a player are checked.
        val attacker = event.attacker as? Player ?: return
        if (!check(attacker, event.vehicle.location, Flags.VEHICLE_DESTROY)) {
            event.isCancelled = true
            sendDeny(attacker, "ᴅᴇꜱᴛʀᴏʏ ᴠᴇʜɪᴄʟᴇꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onHunger(event: FoodLevelChangeEvent) {
        val player = event.entity as? Player ?: return
        if (!check(player, player.location, Flags.HUNGER_DRAIN)) {
            // Only losses are blocked: 20 to 19 is cancelled, while eating from 19 to 20 still
            // goes through.
            if (event.foodLevel < player.foodLevel) {
                event.isCancelled = true
            }
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onChat(event: AsyncPlayerChatEvent) {
        // CHAT and COMMANDS are not protection flags, so only an explicit DENY at the player's
        // position silences them.
        if (!check(event.player, event.player.location, Flags.CHAT)) {
            event.isCancelled = true
            sendDeny(event.player, "ᴄʜᴀᴛ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onCommand(event: PlayerCommandPreprocessEvent) {
        if (!check(event.player, event.player.location, Flags.COMMANDS)) {
            event.isCancelled = true
            sendDeny(event.player, "ᴜꜱᴇ ᴄᴏᴍᴍᴀɴᴅꜱ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onBedEnter(event: PlayerBedEnterEvent) {
        // Judged at the bed block; SLEEP is a protection flag, so non-members need an explicit
        // allow.
        if (!check(event.player, event.bed.location, Flags.SLEEP)) {
            event.isCancelled = true
            sendDeny(event.player, "ꜱʟᴇᴇᴘ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onFish(event: PlayerFishEvent) {
        // FISHING is a protection flag judged at the player's position, not where the hook lands.
        if (!check(event.player, event.player.location, Flags.FISHING)) {
            event.isCancelled = true
            sendDeny(event.player, "ꜰɪꜱʜ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onHarvest(event: PlayerHarvestBlockEvent) {
        // Every harvest event is checked against SWEET_BERRY_HARVEST, whatever the harvested block
        // is.
        if (!check(event.player, event.harvestedBlock.location, Flags.SWEET_BERRY_HARVEST)) {
            event.isCancelled = true
            sendDeny(event.player, "ʜᴀʀᴠᴇꜱᴛ")
        }
    }

    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    fun onExpPickup(event: PlayerPickupExperienceEvent) {
        // Cancelled silently, like item pickup; the orb's position decides.
        if (!check(event.player, event.experienceOrb.location, Flags.ITEM_PICKUP_EXP)) {
            event.isCancelled = true
        }
    }

    /**
     * Returns true when the player may act. Any region whose flag or parent flag is DENY refuses
     * at once, and ALLOW marks approval. When both are unset, protection flags fall back to
     * membership, while other flags are allowed. Example: an outer region with BUILD=DENY and an
     * inner one with BLOCK_BREAK=ALLOW still deny BLOCK_BREAK, since DENY in any region wins
     * regardless of order.
     */
    private fun check(player: Player, loc: Location, flag: Flag<FlagState>): Boolean {
        // Bypass wins before any region lookup; the per-flag node uses flag.name as it stands.
        if (player.hasPermission("polyguard.bypass.*") || player.hasPermission("polyguard.bypass.${flag.name}")) return true
        
        val world = loc.world ?: return true
        val regions = RegionContainer.get(world).getApplicableRegions(loc)
        if (regions.isEmpty()) return true

        var isAllowed = false

        for (region in regions) {
            val regionFlagState = region.getFlag(flag)
            val associatedFlag = getParentFlag(flag) // e.g. BLOCK_BREAK -> BUILD
            // Only one level of parent is read: CHEST_ACCESS consults CONTAINER_ACCESS but never
            // INTERACT.
            val associatedFlagState = if (associatedFlag != null) region.getFlag(associatedFlag) else FlagState.UNSET

            if (regionFlagState == FlagState.DENY || associatedFlagState == FlagState.DENY) return false
            if (regionFlagState == FlagState.ALLOW || associatedFlagState == FlagState.ALLOW) {
                isAllowed = true
                continue
            }
            
            // If flag is UNSET, check owner for protection flags
            if (isProtectionFlag(flag)) {
                // Membership is checked per region, so a player must belong to every applicable
                // region that leaves the flag and its parent unset.
                if (region.owners.contains(player.uniqueId) || region.members.contains(player.uniqueId)) {
                    isAllowed = true
                } else {
                    return false
                }
            }
        }
        
        // If we are in a protected region and didn't find an explicit allow, deny
        if (!isAllowed && isProtectionFlag(flag)) {
            return false
        }
        
        return true
    }

    /**
     * Maps a flag to the broader flag that can also allow or deny it; flags not listed have none.
     * CONTAINER_ACCESS is both a parent and itself a child of INTERACT.
     */
    private fun getParentFlag(flag: Flag<*>): StateFlag? {
        return when {
            flag in listOf(Flags.BLOCK_BREAK, Flags.BLOCK_PLACE, Flags.BUCKET_EMPTY, Flags.BUCKET_FILL) -> Flags.BUILD
            flag in listOf(Flags.CHEST_ACCESS, Flags.BARREL_ACCESS, Flags.SHULKER_ACCESS) -> Flags.CONTAINER_ACCESS
            flag in listOf(Flags.CONTAINER_ACCESS, Flags.ANVIL_USE, Flags.ENCHANT_USE, Flags.WORKBENCH_USE, 
                          Flags.BREWING_USE, Flags.COMPOSTER_USE, Flags.CAMPFIRE_USE, Flags.JUKEBOX_USE, 
                          Flags.NOTE_BLOCK_USE, Flags.ARMOR_STAND, Flags.ITEM_FRAME, Flags.LECTERN_BOOK_TAKE, Flags.USE) -> Flags.INTERACT
            else -> null
        }
    }

    /**
     * Protection flags deny non-members by default when unset; every other flag, such as PVP, CHAT
     * or the damage flags, allows by default.
     */
    private fun isProtectionFlag(flag: Flag<*>): Boolean {
        return listOf(
            Flags.BUILD, Flags.BLOCK_BREAK, Flags.BLOCK_PLACE, Flags.INTERACT, Flags.CONTAINER_ACCESS, 
            Flags.CHEST_ACCESS, Flags.BARREL_ACCESS, Flags.SHULKER_ACCESS, Flags.USE, Flags.RIDE, Flags.SLEEP, 
            Flags.ITEM_PICKUP, Flags.ITEM_DROP, Flags.VEHICLE_PLACE, Flags.VEHICLE_DESTROY, Flags.ANVIL_USE, 
            Flags.ENCHANT_USE, Flags.WORKBENCH_USE, Flags.BREWING_USE, Flags.TRADES, Flags.FISHING, 
            Flags.ARMOR_STAND, Flags.ITEM_FRAME, Flags.BUCKET_EMPTY, Flags.BUCKET_FILL
        ).contains(flag)
    }

    /**
     * Resolves the responsible player: the damager itself or a projectile's shooter; a projectile
     * whose shooter is not a player yields null.
     */
    private fun getAttacker(event: EntityDamageByEntityEvent): Player? {
        val damager = event.damager
        if (damager is Player) return damager
        if (damager is Projectile && damager.shooter is Player) return damager.shooter as Player
        return null
    }

    /**
     * Joins the prefix from MessageUtils, a colour tag and the action phrase, parses the result
     * through MessageUtils and sends it to the player.
     */
    private fun sendDeny(player: Player, action: String) {
        player.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴄᴀɴ'ᴛ $action ʜᴇʀᴇ!"))
    }
}
