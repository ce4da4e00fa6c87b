/*
 * Wraps a suspending call that asks the model to refresh the feed user.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

private class RefreshFeedUser(private val model: AppModel) {
    suspend operator fun invoke() {
        model.refreshFeedUser()
    }
}
