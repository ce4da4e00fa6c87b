/*
 * Declares the suspend calls the queue makes to the delivery backend: creating a delivery, and
 * refreshing upload URLs or finalizing, both identified by delivery id, finalize token and the
 * file ids concerned.
 */
package app.creator.luups.queue

import app.creator.luups.models.CreateDeliveryRequest
import app.creator.luups.models.CreateDeliveryResponse
import app.creator.luups.models.FinalizeResponse
import app.creator.luups.models.RefreshURLsResponse

/** API contract consumed by the queue. */
interface DeliveryAPI {
    suspend fun createDelivery(body: CreateDeliveryRequest): CreateDeliveryResponse
    suspend fun refreshUploadURLs(
        deliveryId: String,
        finalizeToken: String,
        fileIds: List<String>,
    ): RefreshURLsResponse
    suspend fun finalize(
        deliveryId: String,
        finalizeToken: String,
        fileIds: List<String>,
    ): FinalizeResponse
}
