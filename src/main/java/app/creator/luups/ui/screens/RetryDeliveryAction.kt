/*
 * Suspend lambda on CoroutineScope that asks the model to retry one queued delivery, found by its
 * id.
 */
package app.creator.luups.ui.screens

import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery

import kotlinx.coroutines.CoroutineScope

internal class RetryDeliveryAction(
    private val model: AppModel,
    private val item: PendingDelivery,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        model.retry(item.id)
    }
}
