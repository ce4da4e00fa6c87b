/*
 * Revokes a feed consent through the app model, keyed only by its customer id.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel
import app.creator.luups.models.FeedUserConsent

/** Revokes the given feed consent for its customer. */
suspend fun revokeFeedConsent(model: AppModel, consent: FeedUserConsent) {
    model.revokeConsent(consent.customerId)
}
