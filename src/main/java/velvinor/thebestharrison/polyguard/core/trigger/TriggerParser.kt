/*
 * Turns one-line trigger strings into TriggerAction objects and writes them back as text. The
 * first space-separated word picks the action type, and the rest is read according to that type.
 * Malformed or unknown input gives null rather than throwing. serialize writes the same word-first
 * layout that parse reads.
 */
package velvinor.thebestharrison.polyguard.core.trigger

import org.bukkit.NamespacedKey
import org.bukkit.Sound
import org.bukkit.potion.PotionEffectType

object TriggerParser {

    fun parse(input: String): TriggerAction? {
        // A limit of 2 keeps everything after the first space as one string, so "message hello
        // world" gives type "message" and data "hello world"; with no space, data falls back to
        // "".
        val parts = input.split(" ", limit = 2)
        val type = parts[0].lowercase()
        val data = parts.getOrNull(1) ?: ""

        return when (type) {
            "command" -> {
                // Only a leading "[console]" marks a console command; without it the data is kept
                // untouched, including any spaces.
                val console = data.startsWith("[console]")
                val cmd = if (console) data.substringAfter("[console]").trim() else data
                CommandAction(cmd, console)
            }
            "message", "msg" -> MessageAction(data)
            "title" -> {
                // Title and subtitle are split on "|", so "Hi | There" gives title "Hi" and
                // subtitle "There"; with no "|" the subtitle is empty.
                val titleParts = data.split("|")
                val title = titleParts[0].trim()
                val subtitle = titleParts.getOrNull(1)?.trim() ?: ""
                TitleAction(title, subtitle)
            }
            "sound" -> {
                val soundParts = data.split(" ")
                // An unrecognised sound name makes the whole parse return null instead of an
                // action with a default sound.
                val sound = try {
                    Sound.valueOf(soundParts[0].uppercase())
                } catch (e: Exception) {
                    return null
                }
                // Missing or non-numeric volume and pitch default to 1.0, so "sound X 0.5" gives
                // volume 0.5 and pitch 1.0.
                val vol = soundParts.getOrNull(1)?.toFloatOrNull() ?: 1.0f
                val pitch = soundParts.getOrNull(2)?.toFloatOrNull() ?: 1.0f
                SoundAction(sound, vol, pitch)
            }
            "effect" -> {
                val effectParts = data.split(" ")
                val effectName = effectParts[0].lowercase()
                // Legacy name lookup first, then the namespaced key
                val effectType = PotionEffectType.getByName(effectName.uppercase()) 
                    ?: try { PotionEffectType.getByKey(NamespacedKey.minecraft(effectName)) } catch(e: Exception){null}
                    ?: return null
                // Amplifier defaults to 0 and duration to 10, so "effect speed 2" gives amplifier
                // 2 and duration 10.
                val amp = effectParts.getOrNull(1)?.toIntOrNull() ?: 0
                val duration = effectParts.getOrNull(2)?.toIntOrNull() ?: 10
                EffectAction(effectType, amp, duration)
            }
            "teleport", "tp" -> {
                val tpParts = data.split(" ")
                // World and x, y, z are required, so "tp world 10 64" is rejected; yaw and pitch
                // are optional and default to 0.
                if (tpParts.size < 4) return null
                val worldName = tpParts[0]
                val x = tpParts[1].toDoubleOrNull() ?: return null
                val y = tpParts[2].toDoubleOrNull() ?: return null
                val z = tpParts[3].toDoubleOrNull() ?: return null
                val yaw = tpParts.getOrNull(4)?.toFloatOrNull() ?: 0f
                val pitch = tpParts.getOrNull(5)?.toFloatOrNull() ?: 0f
                TeleportAction(worldName, x, y, z, yaw, pitch)
            }
            else -> null
        }
    }

    fun serialize(action: TriggerAction): String {
        // The when has no else branch, so every TriggerAction subtype must have a case here.
        return when (action) {
            is CommandAction -> "command ${if (action.console) "[console] " else ""}${action.command}"
            is MessageAction -> "message ${action.message}"
            is TitleAction -> "title ${action.title} | ${action.subtitle}"
            is SoundAction -> "sound ${action.sound.name} ${action.volume} ${action.pitch}"
            is EffectAction -> "effect ${action.type.name} ${action.amplifier} ${action.durationSeconds}"
            is TeleportAction -> "teleport ${action.worldName} ${action.x} ${action.y} ${action.z} ${action.yaw} ${action.pitch}"
        }
    }
}
