/*
 * Singleton item-to-value function that returns null for every delivery.
 */
package app.creator.luups.ui.screens

import app.creator.luups.queue.PendingDelivery

internal object SentRowNoContentType : (PendingDelivery) -> Any? {
    override fun invoke(item: PendingDelivery): Any? = null
}
