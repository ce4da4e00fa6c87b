/*
 * Dispatches queue events to the model; Updated events apply their item.
 */
package app.creator.luups

import app.creator.luups.queue.QueueEvent

fun AppModel.handleQueueEvent(event: QueueEvent) = when (event) {
    is QueueEvent.Updated -> applyQueueUpdate(event.item)
}
