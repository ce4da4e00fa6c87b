/*
 * Maps a list index to a content type by calling contentType on items[index]; indices outside the
 * list throw.
 */
package app.creator.luups.ui.screens

import app.creator.luups.queue.PendingDelivery

internal class PendingRowContentType(
    private val contentType: (PendingDelivery) -> Any?,
    private val items: List<PendingDelivery>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
