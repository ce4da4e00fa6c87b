/*
 * Composable content for each lazy-list slot: it looks up the delivery at the given index and
 * draws its queue row.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery

internal class PendingRowContent(
    private val items: List<PendingDelivery>,
    private val model: AppModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Unlike SentRowContent, no click handler is passed, so these rows open no receipt.
        QueueItemRow(model, item, null)
    }
}
