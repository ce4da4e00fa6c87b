/*
 * Suspend lambda on CoroutineScope that removes one queued delivery from the model by id, using
 * the item captured at construction.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery

import kotlinx.coroutines.CoroutineScope

internal class DeleteQueuedDeliveryAction(
    private val model: AppModel,
    private val item: PendingDelivery,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.deleteQueued(item.id)
    }
}
