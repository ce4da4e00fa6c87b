package app.creator.luups.ui.screens

/** Display mode for media lists. */
enum class MediaLayout { LIST, GRID }
