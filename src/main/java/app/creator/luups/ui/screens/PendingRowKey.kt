/*
 * Maps a list index to a key by calling key on items[index]; indices outside the list throw.
 */
package app.creator.luups.ui.screens

import app.creator.luups.queue.PendingDelivery

private class PendingRowKey(
    private val key: (PendingDelivery) -> Any?,
    private val items: List<PendingDelivery>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
