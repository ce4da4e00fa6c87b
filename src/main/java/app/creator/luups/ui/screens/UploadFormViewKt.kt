/*
 * Suspending helper that hands a customer ID to the model's recordConsent.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel

suspend fun recordCustomerConsent(model: AppModel, customerId: String) {
    model.recordConsent(customerId)
}
