/*
 * Shared text helpers for chat output. Other code builds MiniMessage strings from the colour-tag
 * constants and the toTiny output, then passes them to parse to get Adventure components. toPlain
 * reverses this into bare text.
 */
package velvinor.thebestharrison.polyguard.util

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

object MessageUtils {

    private val mm = MiniMessage.miniMessage()
    private val plain = PlainTextComponentSerializer.plainText()

    // ===== Theme Colors =====
    const val PRIMARY = "<#A3B1C6>"         // soft gray
    const val ACCENT = "<#7289DA>"            // muted blue
    const val BUTTON = "<#5EE3C5>"          // soft mint
    const val ERROR = "<#FF6B6B>"            // muted red

    // ===== TinyText Engine (small-caps lookup) =====
private val tinyTextMap: Map<Char, Char> = mapOf(
    'a' to '\u1D00',
    'b' to '\u0299',
    'c' to '\u1D04',
    'd' to '\u1D05',
    'e' to '\u1D07',
    'f' to '\uA730',
    'g' to '\u0262',
    'h' to '\u029C',
    'i' to '\u026A',
    'j' to '\u1D0A',
    'k' to '\u1D0B',
    'l' to '\u029F',
    'm' to '\u1D0D',
    'n' to '\u0274',
    'o' to '\u1D0F',
    'p' to '\u1D18',
    'q' to '\u01EB',
    'r' to '\u0280',
    's' to '\uA731',
    't' to '\u1D1B',
    'u' to '\u1D1C',
    'v' to '\u1D20',
    'w' to '\u1D21',
    'x' to 'x',
    'y' to '\u028F',
    'z' to '\u1D22'
)

    /**
     * Lowercases first, so uppercase input is converted too. Any character with no map entry, such
     * as digits and spaces, passes through unchanged.
     */
    fun toTiny(input: String): String {
    return input.lowercase()
        .map { tinyTextMap[it] ?: it }
        .joinToString("")
    }

    // ===== Parsers =====

    fun parse(message: String): Component =
        mm.deserialize(message)

    /**
     * Drops all colours, formatting and click actions, keeping only the text content.
     */
    fun toPlain(component: Component): String =
        plain.serialize(component)

    // ===== Common Prefix =====

    fun prefix(): String =
        "${ACCENT}<b>[${toTiny("polyguard")}]</b></#7289DA> ${PRIMARY}"
}
