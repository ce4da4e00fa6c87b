/*
 * Enum of two save targets, downloads or gallery.
 */
package app.creator.luups.ui.screens

internal enum class SaveDestination { DOWNLOADS, GALLERY }
