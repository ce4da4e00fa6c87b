/*
 * Hands the feed user's sign-out straight to the app model.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

suspend fun signOutFeedUser(model: AppModel) {
    model.signOutFeedUser()
}
