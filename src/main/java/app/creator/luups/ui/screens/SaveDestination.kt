/*
 * Enum of two save targets, downloads or gallery.
 */
package app.creator.luups.ui.screens

private enum class SaveDestination { DOWNLOADS, GALLERY }
