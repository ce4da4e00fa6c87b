/*
 * Orders pending deliveries by creation time, oldest first, so queue updates apply
 * chronologically.
 */
package app.creator.luups

import app.creator.luups.queue.PendingDelivery

import kotlin.comparisons.compareValues

class DeliveryCreatedAtComparator : Comparator<PendingDelivery> {
    override fun compare(a: PendingDelivery, b: PendingDelivery): Int = compareValues(a.createdAt, b.createdAt)
}
