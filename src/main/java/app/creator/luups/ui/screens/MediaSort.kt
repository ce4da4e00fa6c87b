package app.creator.luups.ui.screens

/** Sort order for media lists, by name. */
enum class MediaSort { NAME_ASC, NAME_DESC }
