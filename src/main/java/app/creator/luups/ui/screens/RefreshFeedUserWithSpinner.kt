/*
 * Refreshes the feed user through the model, setting the shared Compose state flag to true before
 * the call and back to false after it, so a spinner can follow it.
 */
package app.creator.luups.ui.screens

import androidx.compose.runtime.MutableState

import app.creator.luups.AppModel

private class RefreshFeedUserWithSpinner(
    private val model: AppModel,
    private val refreshing: MutableState<Boolean>,
) {
    suspend operator fun invoke() {
        refreshing.value = true
        model.refreshFeedUser()
        refreshing.value = false
    }
}
