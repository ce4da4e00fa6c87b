/*
 * Hands the feed user's sign-out straight to the app model, as a plain suspending function and
 * as a suspending action with no further steps.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

suspend fun signOutFeedUser(model: AppModel) {
    model.signOutFeedUser()
}

/** Signs the feed user out through the model. */
private class SignOutFeedUser(
    private val model: AppModel,
) {
    suspend operator fun invoke() {
        model.signOutFeedUser()
    }
}
