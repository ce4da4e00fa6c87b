/*
 * Exception type carrying only a message, visible within the module.
 */
package app.creator.luups.ui.screens

internal class DownloadException(message: String) : Exception(message)
