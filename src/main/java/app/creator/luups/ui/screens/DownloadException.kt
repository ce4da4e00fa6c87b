/*
 * Exception type carrying only a message, visible just within this file.
 */
package app.creator.luups.ui.screens

private class DownloadException(message: String) : Exception(message)
