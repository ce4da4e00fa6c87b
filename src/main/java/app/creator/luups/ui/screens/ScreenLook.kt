/*
 * Status colours the screens share: green for success marks and red for delete icons.
 */
package app.creator.luups.ui.screens

import androidx.compose.ui.graphics.Color

/** Success green, as on the receipt's check mark. */
val StatusGreen = Color(0xFF34C759)

/** Red for delete icons. */
val StatusRed = Color(0xFFFF3B30)
