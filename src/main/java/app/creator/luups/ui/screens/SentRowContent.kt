/*
 * Composable content for each lazy-list slot that draws the delivery at that index with a click
 * handler, which writes the item into the shared receiptItem state.
 */
package app.creator.luups.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.creator.luups.AppModel
import app.creator.luups.queue.PendingDelivery

internal class SentRowContent(
    private val items: List<PendingDelivery>,
    private val model: AppModel,
    private val receiptItem: MutableState<PendingDelivery?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // Clicking the row opens the receipt for this item.
        val onClick: () -> Unit = remember(item) { { receiptItem.value = item } }
        QueueItemRow(model, item, onClick)
    }
}
