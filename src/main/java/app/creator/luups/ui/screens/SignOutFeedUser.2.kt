/*
 * Wraps the model's feed-user sign-out as a suspending action with no further steps.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

/** Signs the feed user out through the model. */
private class SignOutFeedUser(
    private val model: AppModel,
) {
    suspend operator fun invoke() {
        model.signOutFeedUser()
    }
}
