/*
 * Parses timestamps for display and formats a count of seconds as minutes and seconds.
 */
package app.creator.luups.ui.screens

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

object FeedDates {
    private val parser = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US)
    private val displayFormatter = DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)

    /**
     * Returns null for null input or for text that does not match the parser pattern.
     */
    fun display(raw: String?): String? = raw?.let {
        try {
            LocalDateTime.parse(it, parser).format(displayFormatter)
        } catch (_: Exception) {
            null
        }
    }

    /**
     * For example, 125 seconds gives "2:05".
     */
    fun duration(seconds: Int): String = "%d:%02d".format(seconds / 60, seconds % 60)
}
