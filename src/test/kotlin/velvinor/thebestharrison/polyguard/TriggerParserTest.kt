/*
 * Checks TriggerParser in both directions. Every action kind must parse back equal to what
 * serialize wrote, short spellings must fill in defaults, and malformed lines must parse to null.
 */
package velvinor.thebestharrison.polyguard

import kotlin.test.assertEquals
import kotlin.test.assertNull
import org.bukkit.Sound
import org.bukkit.potion.PotionEffectType
import org.junit.jupiter.api.Test
import velvinor.thebestharrison.polyguard.core.trigger.CommandAction
import velvinor.thebestharrison.polyguard.core.trigger.EffectAction
import velvinor.thebestharrison.polyguard.core.trigger.MessageAction
import velvinor.thebestharrison.polyguard.core.trigger.SoundAction
import velvinor.thebestharrison.polyguard.core.trigger.TeleportAction
import velvinor.thebestharrison.polyguard.core.trigger.TitleAction
import velvinor.thebestharrison.polyguard.core.trigger.TriggerParser

class TriggerParserTest {
    @Test
    fun `every action kind survives serialize and parse`() {
        listOf(
            CommandAction("say bye %player%", console = true),
            CommandAction("spawn", console = false),
            MessageAction("<green>Hi %player%"),
            TitleAction("Welcome", "to spawn"),
            TitleAction("Alone"),
            SoundAction(Sound.ENTITY_PLAYER_LEVELUP, 0.5f, 2f),
            EffectAction(PotionEffectType.SPEED, 1, 5),
            TeleportAction("world", 1.5, 64.0, -3.0, 90f, 10f)
        ).forEach { assertEquals(it, TriggerParser.parse(TriggerParser.serialize(it))) }
    }

    @Test
    fun `short forms and defaults`() {
        assertEquals(MessageAction("hi"), TriggerParser.parse("msg hi"))
        // A lowercase sound name is accepted, and volume and pitch default to 1.
        assertEquals(SoundAction(Sound.UI_BUTTON_CLICK, 1f, 1f), TriggerParser.parse("sound ui_button_click"))
        // Without numbers, an effect gets 0 and 10 as its two values.
        assertEquals(EffectAction(PotionEffectType.JUMP_BOOST, 0, 10), TriggerParser.parse("effect jump_boost"))
        // tp is an alias of teleport, and yaw and pitch may be left out.
        assertEquals(TeleportAction("world", 1.0, 2.0, 3.0), TriggerParser.parse("tp world 1 2 3"))
    }

    @Test
    fun `unknown kinds, sounds and effects, and short or bad teleports are refused`() {
        // Refused lines cover an unknown kind, an unknown sound, an unknown effect, an effect name
        // with a stray character, a teleport with only two coordinates and a coordinate that is
        // not a number.
        listOf("dance now", "sound NOT_A_SOUND", "effect flying 1 5", "effect bad! 1 5", "teleport world 1 2", "tp world 1 two 3")
            .forEach { assertNull(TriggerParser.parse(it), it) }
    }
}
