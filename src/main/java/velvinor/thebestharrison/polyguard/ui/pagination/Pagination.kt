/*
 * Builds one page of a chat list as MiniMessage-parsed components. The output is a titled header,
 * then the slice of items for the requested page drawn through the caller's renderer, then a
 * footer with previous and next buttons that rerun the given command with an adjacent page number,
 * then a divider. render reads only the constructor values, so it can be called again for any
 * page.
 */
package velvinor.thebestharrison.polyguard.ui.pagination

import net.kyori.adventure.text.Component
import velvinor.thebestharrison.polyguard.util.MessageUtils

class Pagination<T>(
    private val title: String,
    private val items: List<T>,
    private val itemsPerPage: Int = 10,
    private val command: String,
    private val renderer: (T) -> String
) {
    fun render(page: Int): List<Component> {
        // Ceiling division: 25 items at 10 per page gives (25 + 9) / 10 = 3 pages, and an empty
        // list gives 0.
        val totalPages = (items.size + itemsPerPage - 1) / itemsPerPage

        // Clamp the requested page to the valid range
        val safePage = if (totalPages == 0) 1 else page.coerceIn(1, totalPages)

        val result = mutableListOf<Component>()

        // Header
        result += MessageUtils.parse(
            "${MessageUtils.ACCENT}" +
            "\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af " +
            MessageUtils.toTiny(title) +
            " \u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"
        )

        // For page 3 of 25 items, start is 20 and end is clamped from 30 to 25, so the last page
        // shows 5 items.
        val start = (safePage - 1) * itemsPerPage
        val end = (start + itemsPerPage).coerceAtMost(items.size)

        // An empty list shows a single placeholder line instead of items, and the footer still
        // reads 1/1 because safePage is 1 and totalPages is raised to at least 1.
        if (items.isEmpty()) {
            result += MessageUtils.parse(
                "${MessageUtils.PRIMARY}  ${MessageUtils.toTiny("\u0274\u1d0f \u026a\u1d1b\u1d07\u1d0d\ua731 \ua730\u1d0f\u1d1c\u0274\u1d05")}"
            )
        } else {
            for (i in start until end) {
                result += MessageUtils.parse(
                    "${MessageUtils.PRIMARY}\u2022 ${renderer(items[i])}"
                )
            }
        }

        // Footer
        val footer = StringBuilder("  ")

        // PREV
        if (safePage > 1) {
            // The clickable button reruns command with safePage - 1 appended after a space. On
            // page 1, a grey label with no click action is shown instead.
            footer.append(
                "<click:run_command:\"$command ${safePage - 1}\">" +
                    "${MessageUtils.BUTTON}[ \u25c0 ${MessageUtils.toTiny("\u1d18\u0280\u1d07\u1d20")} ]</#5EE3C5></click>  "
            )
        } else {
            footer.append(
                "<#4A5568>[ \u25c0 ${MessageUtils.toTiny("\u1d18\u0280\u1d07\u1d20")} ]</#4A5568>  "
            )
        }

        // PAGE COUNT
        footer.append(
            "${MessageUtils.PRIMARY}$safePage/${totalPages.coerceAtLeast(1)}  "
        )

        // NEXT
        if (safePage < totalPages) {
            footer.append(
                "<click:run_command:\"$command ${safePage + 1}\">" +
                    "${MessageUtils.BUTTON}[ ${MessageUtils.toTiny("\u0274\u1d07x\u1d1b")} \u25b6 ]</#5EE3C5></click>"
            )
        } else {
            footer.append(
                "<#4A5568>[ ${MessageUtils.toTiny("\u0274\u1d07x\u1d1b")} \u25b6 ]</#4A5568>"
            )
        }

        result += MessageUtils.parse(footer.toString())

        // Bottom divider
        result += MessageUtils.parse(
            "${MessageUtils.ACCENT}\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af\u23af"
        )

        return result
    }
}
