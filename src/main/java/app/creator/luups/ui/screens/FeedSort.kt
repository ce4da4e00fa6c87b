/*
 * Lists the two feed orderings, each with a stored value, a display title and an icon that a when
 * over every entry chooses.
 */
package app.creator.luups.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

import app.creator.luups.ui.components.LuupsIcon

/** How the feed is ordered. */
enum class FeedSort(val value: String, val title: String) {
    Captured("captured", "Capture time"),
    Received("received", "Upload time");

    val icon: ImageVector
        get() = when (this) {
            Received -> LuupsIcon.upload
            Captured -> LuupsIcon.camera
        }
}
