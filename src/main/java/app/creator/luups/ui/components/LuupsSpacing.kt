/*
 * The app's fixed spacing and corner radii: screen padding, roomier padding for prominent
 * screens, and the rounding of cards and smaller tiles.
 */
package app.creator.luups.ui.components

import androidx.compose.ui.unit.dp

/** Padding used around screen content. */
object LuupsSpacing {
    val screen = 16.dp
    val prominent = 24.dp
}

/** Corner radii for cards and for tiles, fields and buttons. */
object LuupsRadius {
    val card = 14.dp
    val tile = 10.dp
}
