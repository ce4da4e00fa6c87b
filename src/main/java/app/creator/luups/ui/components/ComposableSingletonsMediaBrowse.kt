/*
 * Holds one shared composable lambda that draws the "Sort" icon at 18dp in the palette's text
 * color, so every caller reuses a single instance.
 */
package app.creator.luups.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Fixed composable pieces of the media browser's controls, each built once.
 */
object ComposableSingletonsMediaBrowse {
  val sortIcon: @Composable (() -> Unit) = { Icon(
    imageVector = LuupsIcon.Sort,
    contentDescription = "Sort",
    tint = LuupsColors.text,
    modifier = Modifier.size(18.dp)
  ) }
}
