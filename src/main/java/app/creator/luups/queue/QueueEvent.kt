/*
 * Sealed hierarchy of queue events, such as an updated PendingDelivery item.
 */
package app.creator.luups.queue

sealed class QueueEvent {
    data class Updated(val item: PendingDelivery) : QueueEvent()
}
