/*
 * Keeps one world's protected regions in memory, indexed by id and by chunk for location lookups,
 * and persists them to a per-world YAML file. Construction loads the file first, then ensures the
 * global region exists with its state flags filled in. addRegion and removeRegion update both the
 * map and the spatial index; they and setParent then request an asynchronous save that merges
 * bursts of requests into one background loop. Parents are stored as ids and resolved to region
 * objects only after every region has loaded.
 */
package velvinor.thebestharrison.polyguard.core.region

import java.io.File
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

import org.bukkit.Bukkit
import org.bukkit.Location
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.util.Vector

import velvinor.thebestharrison.polyguard.PolyGuard
import velvinor.thebestharrison.polyguard.core.region.flag.FlagState
import velvinor.thebestharrison.polyguard.core.region.flag.Flags
import velvinor.thebestharrison.polyguard.core.region.flag.IntegerFlag
import velvinor.thebestharrison.polyguard.core.region.flag.ListFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StateFlag
import velvinor.thebestharrison.polyguard.core.region.flag.StringFlag
import velvinor.thebestharrison.polyguard.core.region.index.ChunkSpatialIndex
import velvinor.thebestharrison.polyguard.core.trigger.TriggerAction
import velvinor.thebestharrison.polyguard.core.trigger.TriggerParser

class RegionManager(val worldName: String) {
    private val regionMap = ConcurrentHashMap<String, Region>()
    /**
     * Returns the live concurrent map typed as read-only, so callers see later additions and
     * removals.
     */
    val regions: Map<String, Region> get() = regionMap

    private val spatialIndex = ChunkSpatialIndex()

    private val file = File(PolyGuard.instance.dataFolder, "regions/$worldName.yml")

    /**
     * isSaving marks a running background save task; needsSave marks a request not yet written.
     */
    private val isSaving = AtomicBoolean(false)
    private val needsSave = AtomicBoolean(false)

    init {
        // Loading runs before getGlobalRegion so a saved global region and its flags are reused
        // instead of rebuilt.
        load()
        getGlobalRegion()
    }

    /**
     * Puts the region in the map and the index, then schedules a save.
     */
    fun addRegion(region: Region) {
        regionMap[region.id] = region
        spatialIndex.add(region)
        saveAsync()
    }

    fun removeRegion(id: String) {

        val region = regionMap.remove(id) ?: return
        spatialIndex.remove(region)
        saveAsync()
    }

    /**
     * Returns false when the child or parent is unknown, when both ids match, or when the link
     * would form a loop; a null parentId detaches the child.
     */
    fun setParent(childId: String, parentId: String?): Boolean {
        val child = regionMap[childId] ?: return false
        if (parentId == null) {
            child.parent = null
            child.parentId = null
            saveAsync()
            return true
        }

        if (childId == parentId) return false
        val parent = regionMap[parentId] ?: return false

        // Refuse a parent whose ancestor chain already contains the child
        var ancestor: Region? = parent
        // Example: with A already a child of B, setParent("B", "A") visits A, then B, and returns
        // false at B.
        while (ancestor != null) {
            if (ancestor.id == childId) return false
            ancestor = ancestor.parent
        }

        child.parent = parent
        child.parentId = parentId
        saveAsync()
        return true
    }

    fun getRegion(id: String): Region? {
        return regionMap[id]
    }

    fun getApplicableRegions(location: Location): List<Region> {
        return spatialIndex.getApplicableRegions(location)
    }

    fun getGlobalRegion(): Region {
        // Builds the world-wide box at priority -1 and adds it to the index only when no global
        // region exists yet.
        val global = regionMap.getOrPut("__global__") {
            ProtectedRegion(
                id = "__global__",
                worldName = worldName,
                min = Vector(-30000000.0, -64.0, -30000000.0),
                max = Vector(30000000.0, 320.0, 30000000.0),
                priority = -1
            ).also { spatialIndex.add(it) }
        }

        // Each state flag missing from the global region gets its default, so after this call
        // every state flag has a value there.
        Flags.all().forEach { flag ->
            if (flag is StateFlag && !global.flags.containsKey(flag)) {
                global.flags[flag] = flag.defaultValue
            }
        }

        // Without a saved file, the global region starts with invincibility denied
        if (global.flags[Flags.INVINCIBILITY] == FlagState.ALLOW && !file.exists()) {
            global.flags[Flags.INVINCIBILITY] = FlagState.DENY
        }

        return global
    }

    fun saveAsync() {
        needsSave.set(true)
        // Only one async task runs at a time; it keeps saving while new requests arrive
        if (isSaving.compareAndSet(false, true)) {
            Bukkit.getScheduler().runTaskAsynchronously(PolyGuard.instance, Runnable {
                try {
                    // getAndSet clears the request before saving, so a call made during saveSync
                    // causes exactly one more pass.
                    while (needsSave.getAndSet(false)) {
                        saveSync()
                    }
                } finally {
                    isSaving.set(false)
                    // A request that came after the last check but before the flag was cleared started no task
                    if (needsSave.get()) saveAsync()
                }
            })
        }
    }

    /**
     * Writes on the caller's thread and returns only after the file is written.
     */
    fun save() {

        saveSync()
    }

    // The main thread's save and the asynchronous one never write the file at the same time
    @Synchronized
    private fun saveSync() {
        if (!file.parentFile.exists()) {
            file.parentFile.mkdirs()
        }

        val yaml = YamlConfiguration()

        // Each region becomes a top-level section keyed by its id; parent, owners and members are
        // left out when absent or empty.
        for ((id, region) in regionMap) {
            val section = yaml.createSection(id)

            section["min"] = region.min
            section["max"] = region.max
            section["priority"] = region.priority

            region.parentId?.let { section["parent"] = it }
            if (region.owners.isNotEmpty()) section["owners"] = region.owners.map { it.toString() }
            if (region.members.isNotEmpty()) section["members"] = region.members.map { it.toString() }

            val flagSection = section.createSection("flags")

            // Locks the flag map while iterating; this only excludes writers that lock the same
            // object.
            synchronized(region.flags) {
                // List flags are written as lists of serialized triggers and all others as
                // toString text, which load parses back by flag type.
                region.flags.forEach { (flag, value) ->
                    flagSection[flag.name] = if (flag is ListFlag<*>) (value as List<*>).map { TriggerParser.serialize(it as TriggerAction) } else value.toString()
                }
            }
        }

        try {

            yaml.save(file)
        } catch (e: Exception) {
            PolyGuard.instance.logger.severe("Failed to save regions for world $worldName: ${e.message}")
        }
    }

    private fun load() {
        if (!file.exists()) return

        val yaml = YamlConfiguration.loadConfiguration(file)
        val pendingParents = mutableMapOf<String, String>()

        for (id in yaml.getKeys(false)) {
            val section = yaml.getConfigurationSection(id) ?: continue

            // A region without both corners is skipped entirely.
            val min = section.getVector("min") ?: continue
            val max = section.getVector("max") ?: continue
            val priority = section.getInt("priority", 0)
            val parentId = section.getString("parent")

            val owners = section.getStringList("owners")
                .mapNotNull { try { UUID.fromString(it) } catch(e: Exception) { null } }
                .toCollection(CopyOnWriteArraySet())
            val members = section.getStringList("members")
                .mapNotNull { try { UUID.fromString(it) } catch(e: Exception) { null } }
                .toCollection(CopyOnWriteArraySet())

            val region = ProtectedRegion(
                id = id,
                worldName = worldName,
                min = min,
                max = max,
                priority = priority,
                owners = owners,
                members = members,
                parentId = parentId
            )

            // Parents are linked after the loop because a parent may appear later in the file.
            if (parentId != null) pendingParents[id] = parentId

            val flagSection = section.getConfigurationSection("flags")
            if (flagSection != null) {
                for (flagName in flagSection.getKeys(false)) {
                    // Unknown flag names and missing values are skipped.
                    val flag = Flags.get(flagName) ?: continue
                    val valueStr = flagSection.getString(flagName) ?: continue

                    // An unknown state name makes valueOf throw, which is caught so only that flag
                    // is lost; a non-numeric integer skips to the next flag.
                    try {
                        when (flag) {

                            is StateFlag -> region.flags[flag] = FlagState.valueOf(valueStr.uppercase())
                            is StringFlag -> region.flags[flag] = valueStr
                            is IntegerFlag -> region.flags[flag] = valueStr.toIntOrNull() ?: continue
                            is ListFlag<*> -> region.flags[flag] = flagSection.getStringList(flagName).mapNotNull { TriggerParser.parse(it) }
                        }
                    } catch (e: Exception) {

                    }
                }
            }

            regionMap[id] = region
            spatialIndex.add(region)
        }

        // If the parent id is not loaded, parent stays null while parentId is kept and saved
        // again.
        for ((childId, parentId) in pendingParents) {
            val child = regionMap[childId] ?: continue
            child.parent = regionMap[parentId]
        }
    }
}
