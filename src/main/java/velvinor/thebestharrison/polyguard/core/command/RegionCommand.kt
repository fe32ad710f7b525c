/*
 * Runs the /pg admin command and its tab completion. onCommand accepts only players holding
 * polyguard.admin, lowercases the first argument and sends it to one branch. Each branch gets the
 * per-world manager from RegionContainer, reads or changes a ProtectedRegion's flags, members,
 * owners or parent, and persists with save or saveAsync where it calls one. The paginated "flags"
 * view shows click buttons that run "/pg flag … silent"; after saving, that path runs "pg flags
 * <id>" again so the list redraws. onTabComplete picks suggestions by argument count from region
 * IDs, world names, online players and the flag registry.
 */
package velvinor.thebestharrison.polyguard.core.command

import org.bukkit.Bukkit
import org.bukkit.command.Command
import org.bukkit.command.CommandExecutor
import org.bukkit.command.CommandSender
import org.bukkit.command.TabCompleter
import org.bukkit.entity.Player
import org.bukkit.util.Vector
import velvinor.thebestharrison.polyguard.core.region.ProtectedRegion
import velvinor.thebestharrison.polyguard.core.region.RegionContainer
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.region.flag.IntegerFlag
import velvinor.thebestharrison.polyguard.core.region.flag.ListFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StateFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StringFlag
import velvinor.thebestharrison.polyguard.core.selection.SelectionManager
import velvinor.thebestharrison.polyguard.core.selection.WandListener
import velvinor.thebestharrison.polyguard.core.trigger.TriggerParser
import velvinor.thebestharrison.polyguard.ui.menu.FlagMenu
import velvinor.thebestharrison.polyguard.ui.pagination.Pagination
import velvinor.thebestharrison.polyguard.ui.visual.SelectionVisualizer
import velvinor.thebestharrison.polyguard.util.MessageUtils
import velvinor.thebestharrison.polyguard.util.WorldEditChecker
import velvinor.thebestharrison.polyguard.util.WorldEditUtils

/**
 * Holds no fields, so one instance can serve both as executor and as tab completer for the
 * command.
 */
class RegionCommand : CommandExecutor, TabCompleter {

    /**
     * Every path returns true, so Bukkit never prints the plugin.yml usage text; all errors reach
     * the player as parsed MiniMessage-style strings built on MessageUtils.prefix().
     */
    override fun onCommand(sender: CommandSender, command: Command, label: String, args: Array<out String>): Boolean {
        // Non-player senders are ignored with no message, since the branches rely on the player's
        // world, inventory or location.
        if (sender !is Player) return true

        if (!sender.hasPermission("polyguard.admin")) {
            sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>ʏᴏᴜ ᴅᴏɴ'ᴛ ʜᴀᴠᴇ ᴘᴇʀᴍɪꜱꜱɪᴏɴ ᴛᴏ ᴜꜱᴇ ᴛʜɪꜱ ᴄᴏᴍᴍᴀɴᴅ!"))
            return true
        }

        // A bare "/pg" shows only the list usage line, not the full set of subcommands.
        if (args.isEmpty()) {
            sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg list [page]"))
            return true
        }

        // Only the subcommand is lowercased. Later arguments keep their case, so region IDs and
        // flag names are passed on exactly as typed.
        val sub = args[0].lowercase()

        when (sub) {
            "wand" -> {
                sender.inventory.addItem(WandListener.getWand())
                sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Received PolyGuard Wand!"))
            }
            "create" -> {
                val id = args.getOrNull(1) ?: run {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg create <id>"))
                    return true
                }
                
                // Managers are per world, so an ID only has to be unique within the player's
                // current world.
                val manager = RegionContainer.get(sender.world)
                // The duplicate check runs before any selection is read, so a taken ID fails even
                // without a selection.
                if (manager.getRegion(id) != null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>A region with that ID already exists!"))
                    return true
                }

                // Bounds come from the WorldEdit selection if available, otherwise from the wand selection
                val min: Vector
                val max: Vector

                // When WorldEdit is present, its selection is the only source and any wand
                // selection is ignored.
                if (WorldEditChecker.isAvailable) {
                    val selection = WorldEditUtils.getSelection(sender)
                    if (selection == null) {
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Make a WorldEdit selection first!"))
                        return true
                    }
                    // Only block coordinates are kept, so both corners are whole-number vectors.
                    min = Vector(selection.minimumPoint.blockX, selection.minimumPoint.blockY, selection.minimumPoint.blockZ)
                    max = Vector(selection.maximumPoint.blockX, selection.maximumPoint.blockY, selection.maximumPoint.blockZ)
                } else {
                    val selection = SelectionManager.getSelection(sender)
                    if (selection == null) {
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Make a selection with /pg wand first!"))
                        return true
                    }
                    // The !! operator throws NullPointerException if a returned selection lacks
                    // either corner.
                    min = selection.pos1!!.toVector()
                    max = selection.pos2!!.toVector()
                }

                // Corners are normalised per axis. For example, pos1 (10,64,-5) and pos2 (2,70,3)
                // give realMin (2,64,-5) and realMax (10,70,3), whichever corner was set first.
                val realMin = Vector.getMinimum(min, max)
                val realMax = Vector.getMaximum(min, max)

                // The region stores the world by name, taken from the world the player is standing
                // in.
                val region = ProtectedRegion(id, sender.world.name, realMin, realMax)
                // New regions deny breaking and placing blocks by default
                region.flags[Flags.BLOCK_BREAK] = FlagState.DENY
                region.flags[Flags.BLOCK_PLACE] = FlagState.DENY
                
                // The region is added to the in-memory manager first, and save then writes the
                // world's regions.
                manager.addRegion(region)
                manager.save()

                sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Region <#7289DA>$id<#A3B1C6> successfully created!"))
            }
            "delete" -> {
                val id = args.getOrNull(1) ?: run {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg delete <id>"))
                    return true
                }

                val manager = RegionContainer.get(sender.world)
                if (manager.getRegion(id) == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Region not found!"))
                    return true
                }

                // This test comes after the existence check, so "__global__" gets this refusal
                // only when the manager actually holds it.
                if (id == "__global__") {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>You cannot delete the global region!"))
                    return true
                }

                // This branch makes no save call of its own. Whether the removal is persisted
                // depends on removeRegion.
                manager.removeRegion(id)
                sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Region <#7289DA>$id<#A3B1C6> successfully deleted!"))
            }
            "list" -> {
                // A missing or non-numeric page becomes 1. Pages out of range are handled by
                // Pagination.render.
                val page = args.getOrNull(1)?.toIntOrNull() ?: 1
                val manager = RegionContainer.get(sender.world)
                // The map values are copied into a list so Pagination can index them. The order
                // follows the map's iteration order.
                val regions = manager.regions.values.toList()

                val pagination = Pagination(
                    title = "ʀᴇɢɪᴏɴ ʟɪꜱᴛ",
                    items = regions,
                    command = "/pg list",
                    renderer = { r -> r.id }
                )

                pagination.render(page).forEach { sender.sendMessage(it) }
            }
            "menu" -> {
                // Without an ID, the first region that getApplicableRegions returns for the
                // player's location is used, so that method's ordering decides which one opens.
                val id = args.getOrNull(1)
                val manager = RegionContainer.get(sender.world)
                
                val region = if (id != null) {
                    manager.getRegion(id)
                } else {
                    manager.getApplicableRegions(sender.location).firstOrNull()
                }

                // The same "at your location" text is sent when an explicitly named ID is not
                // found.
                if (region == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>No region found at your location!"))
                    return true
                }

                FlagMenu(region, 1).open(sender)
            }
            "flags" -> {
                val id = args.getOrNull(1) ?: run {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg flags <region> [page]"))
                    return true
                }
                // The page is the third argument. As in list, a missing or non-numeric page falls
                // back to 1.
                val page = args.getOrNull(2)?.toIntOrNull() ?: 1
                
                val manager = RegionContainer.get(sender.world)
                val region = manager.getRegion(id)
                if (region == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Region not found."))
                    return true
                }

                // Every registered flag is listed, not only state flags. For a flag whose value is
                // not a FlagState, none of the three buttons is highlighted.
                val allFlags = Flags.all().toList()
                
                // Each row shows the flag name in small caps, a hover icon with its description,
                // and ALLOW/DENY/UNSET buttons that run "/pg flag <id> <name> <STATE> silent". The
                // current state is shown bold and coloured, the rest grey. The page command
                // includes the ID, so next and previous links stay on this region.
                val pagination = Pagination(
                    title = "ꜰʟᴀɢꜱ: $id",
                    items = allFlags,
                    command = "/pg flags $id",
                    renderer = { flag ->
                        val state = region.getFlag(flag)
                        val hint = "<#7289DA><hover:show_text:'<gray>${flag.description}'>ⓘ</hover>"
                        
                        val allowBtn = if (state == FlagState.ALLOW) "<#5EE3C5><b>" else "<#475569>"
                        val denyBtn = if (state == FlagState.DENY) "<#FF6B6B><b>" else "<#475569>"
                        val unsetBtn = if (state == FlagState.UNSET) "<#A3B1C6><b>" else "<#475569>"
                        
                        val btns = " " +
                            "<hover:show_text:'Click to set to ALLOW'><click:run_command:'/pg flag $id ${flag.name} ALLOW silent'>$allowBtn[ALLOW]</click></hover> " +
                            "<hover:show_text:'Click to set to DENY'><click:run_command:'/pg flag $id ${flag.name} DENY silent'>$denyBtn[DENY]</click></hover> " +
                            "<hover:show_text:'Click to set to UNSET'><click:run_command:'/pg flag $id ${flag.name} UNSET silent'>$unsetBtn[UNSET]</click></hover>"

                        "<#A3B1C6>${MessageUtils.toTiny(flag.name)} $hint$btns"
                    }
                )
                
                pagination.render(page).forEach { sender.sendMessage(it) }
            }
            "flag" -> {
                // At least four arguments are needed: subcommand, region, flag and one value word.
                if (args.size < 4) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg flag <region> <flag> <value...>"))
                    return true
                }
                val id = args[1]
                val flagName = args[2]
                // Joining the remaining arguments allows values with spaces. For example, "/pg
                // flag spawn entry_title Hello world" gives value "Hello world".
                val rawValue = args.drop(3).joinToString(" ").trim()
                
                // The check needs a space before "silent". So "ALLOW silent" is silent with value
                // "ALLOW", while a lone "silent" stays the value. Any text value whose last word
                // is "silent" also loses that word.
                val silent = rawValue.endsWith(" silent")
                val value = if (silent) rawValue.substringBeforeLast(" silent").trim() else rawValue

                val manager = RegionContainer.get(sender.world)
                val region = manager.getRegion(id)
                if (region == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Region not found."))
                    return true
                }

                // The flag is found by its name as typed; any case matching is done by Flags.get.
                val flag = Flags.get(flagName)
                if (flag == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Flag not found."))
                    return true
                }

                // The three keywords match without regard to case and remove the stored entry. So
                // a StringFlag cannot hold the literal text "none", "clear" or "unset".
                val isClear = value.equals("clear", ignoreCase = true) || 
                              value.equals("unset", ignoreCase = true) || 
                              value.equals("none", ignoreCase = true)

                // Exceptions from parsing or from save all end in the single "Invalid value"
                // message. For example, value "maybe" makes FlagState.valueOf throw
                // IllegalArgumentException.
                try {
                    // The when has no else, so a flag of any other type changes nothing but is
                    // still saved and reported as set.
                    when (flag) {
                        is StateFlag -> {
                            if (isClear) {
                                region.flags.remove(flag)
                            } else {
                                // Uppercasing lets "allow" match ALLOW. "unset" never reaches
                                // valueOf, because isClear removes the entry instead of storing
                                // FlagState.UNSET.
                                region.flags[flag] = FlagState.valueOf(value.uppercase())
                            }
                        }
                        is StringFlag -> {
                            if (isClear) {
                                region.flags.remove(flag)
                            } else {
                                region.flags[flag] = value
                            }
                        }
                        is IntegerFlag -> {
                            if (isClear) {
                                region.flags.remove(flag)
                            } else {
                                // A non-integer gets its own message and returns before save, so
                                // nothing is written.
                                val intVal = value.toIntOrNull()
                                if (intVal == null) {
                                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Value must be an integer."))
                                    return true
                                }
                                region.flags[flag] = intVal
                            }
                        }
                        is ListFlag<*> -> {
                            if (isClear) {
                                region.flags.remove(flag)
                            } else {
                                // If TriggerParser returns null, the throw sends control to the
                                // generic invalid-value catch.
                                val action = TriggerParser.parse(value) ?: throw IllegalArgumentException(value)
                                // Each call appends one parsed action to the existing list, and a
                                // non-list stored value counts as empty. Two calls give a two-item
                                // list, and clearing drops the whole list at once.
                                region.flags[flag] = (region.flags[flag] as? List<*>).orEmpty() + action
                            }
                        }
                    }
                    // Reached only after the value was applied without throwing, so rejected input
                    // is never saved.
                    manager.save()
                    
                    if (silent) {
                        // The listing is re-run through performCommand, so it passes the
                        // permission check again and always shows page 1.
                        sender.performCommand("pg flags $id")
                    } else {
                        if (isClear) {
                            sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Successfully cleared <#7289DA>${flag.name}<#A3B1C6> on <#7289DA>$id"))
                        } else {
                            // The reported value is the one after " silent" was stripped.
                            sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Successfully set <#7289DA>${flag.name}<#A3B1C6> to <#7289DA>$value"))
                        }
                    }
                } catch (e: Exception) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Invalid value for flag type."))
                }
            }
            "highlight" -> {
                // Highlight gives no feedback when the ID is missing or unknown; it simply
                // returns.
                val id = args.getOrNull(1) ?: return true
                val manager = RegionContainer.get(sender.world)
                val region = manager.getRegion(id) ?: return true
                SelectionVisualizer.highlight(sender, region)
            }
            "global" -> {
                val worldName = args.getOrNull(1)
                // A world name that Bukkit.getWorld cannot find falls back to the player's own
                // world without notice.
                val world = worldName?.let { Bukkit.getWorld(it) } ?: sender.world
                
                val manager = RegionContainer.get(world)
                val globalRegion = manager.getGlobalRegion()
                
                // This branch calls no save; edits are left to FlagMenu.
                FlagMenu(globalRegion, 1).open(sender)
            }
            "setparent" -> {
                val childId = args.getOrNull(1) ?: run {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg setparent <childRegion> [parentRegion]"))
                    return true
                }
                val parentId = args.getOrNull(2)
                
                val manager = RegionContainer.get(sender.world)
                // setParent decides success. With no second argument parentId is null, and the
                // parent is removed instead of set.
                if (manager.setParent(childId, parentId)) {
                    if (parentId != null) {
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Set parent of <#7289DA>$childId<#A3B1C6> to <#7289DA>$parentId"))
                    } else {
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Removed parent from <#7289DA>$childId"))
                    }
                } else {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Failed to set parent. Check region names or cyclical inheritance."))
                }
            }
            "copyglobal" -> {
                if (args.size < 3) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg copyglobal <fromWorld> <toWorld>"))
                    return true
                }
                // Worlds are looked up by exact name, and both must exist before anything changes.
                val fromWorld = Bukkit.getWorld(args[1])
                val toWorld = Bukkit.getWorld(args[2])
                
                if (fromWorld == null || toWorld == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>One or both worlds not found."))
                    return true
                }
                
                val fromGlobal = RegionContainer.get(fromWorld).getGlobalRegion()
                val toGlobal = RegionContainer.get(toWorld).getGlobalRegion()
                
                // Clearing before putAll makes the target's flags match the source's entries
                // exactly, so flags set only on the target are lost.
                toGlobal.flags.clear()
                toGlobal.flags.putAll(fromGlobal.flags)
                
                // Only the target world is saved, because the source world's global region is only
                // read.
                RegionContainer.get(toWorld).save()
                sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Global flags copied from <#7289DA>${fromWorld.name}<#A3B1C6> to <#7289DA>${toWorld.name}<#A3B1C6>!"))
            }
            "addmember", "removemember", "addowner", "removeowner" -> {
                if (args.size < 3) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Usage: /pg $sub <region> <player>"))
                    return true
                }
                val id = args[1]
                val targetName = args[2]
                // getOfflinePlayer(String) returns an OfflinePlayer even for names that have never
                // joined, so this branch has no player-not-found case.
                val target = Bukkit.getOfflinePlayer(targetName)

                val manager = RegionContainer.get(sender.world)
                val region = manager.getRegion(id)
                if (region == null) {
                    sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Region not found."))
                    return true
                }

                // The outer branch already narrowed sub to these four words, so each one maps to a
                // single set operation.
                when (sub) {
                    "addmember" -> {
                        region.members.add(target.uniqueId)
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Added <#7289DA>${target.name}<#A3B1C6> as member of <#7289DA>$id"))
                    }
                    "removemember" -> {
                        region.members.remove(target.uniqueId)
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Removed <#7289DA>${target.name}<#A3B1C6> from members of <#7289DA>$id"))
                    }
                    "addowner" -> {
                        region.owners.add(target.uniqueId)
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Added <#7289DA>${target.name}<#A3B1C6> as owner of <#7289DA>$id"))
                    }
                    "removeowner" -> {
                        region.owners.remove(target.uniqueId)
                        sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}Removed <#7289DA>${target.name}<#A3B1C6> from owners of <#7289DA>$id"))
                    }
                }
                // Membership changes are saved with saveAsync, while the flag and region branches
                // call save.
                manager.saveAsync()
            }
            else -> {
                // Lowercasing happened before dispatch, so only words outside the list above reach
                // this branch.
                sender.sendMessage(MessageUtils.parse("${MessageUtils.prefix()}<#FF6B6B>Unknown subcommand."))
            }
        }

        return true
    }

    /**
     * Returning null lets Bukkit fall back to its default completion of online player names.
     */
    override fun onTabComplete(sender: CommandSender, command: Command, alias: String, args: Array<out String>): List<String>? {
        if (args.size == 1) {
            val subs = listOf("create", "delete", "list", "flags", "flag", "menu", "highlight", "wand", "global", "copyglobal", "setparent", "addmember", "removemember", "addowner", "removeowner")
            // The typed prefix is lowercased to match the all-lowercase subcommand names.
            return subs.filter { it.startsWith(args[0].lowercase()) }
        }
        if (args.size == 2) {
            val sub = args[0].lowercase()

            // World names are compared with a case-sensitive startsWith against the lowercased
            // input.
            if (sub == "global" || sub == "copyglobal") {
                return Bukkit.getWorlds().map { it.name }.filter { it.startsWith(args[1].lowercase()) }
            }

            // Region suggestions need a world, so non-player senders get null.
            val manager = RegionContainer.get((sender as? Player)?.world ?: return null)

            if (sub == "delete") {
                 // Delete suggestions leave out the global region, matching the refusal in
                 // onCommand.
                 return manager.regions.keys.filter { it != "__global__" && it.startsWith(args[1].lowercase()) }
            }
            // Every other subcommand, including ones whose second argument is not a region, is
            // offered the region IDs.
            return manager.regions.keys.filter { it.startsWith(args[1].lowercase()) }
        }
        if (args.size == 3) {
             val sub = args[0].lowercase()
             if (sub == "copyglobal") {
                 return Bukkit.getWorlds().map { it.name }.filter { it.startsWith(args[2].lowercase()) }
             }
             if (sub == "setparent") {
                 val manager = RegionContainer.get((sender as? Player)?.world ?: return null)
                 // A region is not suggested as its own parent; cycles beyond that are left to
                 // setParent.
                 return manager.regions.keys.filter { it != args[1] && it.startsWith(args[2].lowercase()) }
             }
             if (sub in listOf("addmember", "removemember", "addowner", "removeowner")) {
                 // Player names match without regard to case, because the third argument of
                 // startsWith is true.
                 return Bukkit.getOnlinePlayers().map { it.name }.filter { it.startsWith(args[2].lowercase(), true) }
             }
        }
        // Reached only when the blocks above returned nothing. For "flag", argument three is a
        // flag name and argument four a value.
        if (args[0].lowercase() == "flag") {
            if (args.size == 3) {
                return Flags.all().map { it.name }.filter { it.startsWith(args[2].lowercase()) }
            }
            if (args.size == 4) {
                // The flag is resolved from the typed name so that suggestions can depend on its
                // type or identity.
                val flag = Flags.get(args[2])
                if (flag is StateFlag) {
                    return listOf("ALLOW", "DENY", "UNSET").filter { it.startsWith(args[3].uppercase()) }
                }
                // BORDER_COLOR gets a fixed list of colour names, filtered by a lowercase prefix.
                if (flag == Flags.BORDER_COLOR) {
                    return listOf("rainbow", "red", "orange", "yellow", "lime", "green", "cyan", "blue", "purple", "pink").filter { it.startsWith(args[3].lowercase()) }
                }
                // The title, subtitle and action-bar flags take free text, so only the clear
                // keyword is suggested.
                if (flag == Flags.ENTRY_TITLE || flag == Flags.ENTRY_SUBTITLE || flag == Flags.ENTRY_ACTIONBAR) {
                    return listOf("clear").filter { it.startsWith(args[3].lowercase()) }
                }
            }
        }
        // Any other position falls through to Bukkit's default completion.
        return null
    }
}
