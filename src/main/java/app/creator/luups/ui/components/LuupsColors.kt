/*
 * A fixed palette that components read for backgrounds, text, muted tints and accents.
 */
package app.creator.luups.ui.components

import androidx.compose.ui.graphics.Color

object LuupsColors {
    val background = Color(0xFFF6EEE5)
    val surface = Color.White
    val text = Color(0xFF221B14)
    val muted = Color(0xFF8C7E6E)
    val accent = Color(0xFFCC2626)
    /** Destructive actions such as revoking a consent or removing a project. */
    val danger = Color(0xFFD70015)
}
