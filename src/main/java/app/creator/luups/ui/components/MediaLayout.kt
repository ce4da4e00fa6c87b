package app.creator.luups.ui.components

/** How a media browser arranges its items. */
enum class MediaLayout { List, Grid }
