/*
 * Passes a delivery's upload progress fraction straight to the model unchanged.
 */
package app.creator.luups

import java.util.UUID

fun AppModel.handleUploadProgress(deliveryId: UUID, fraction: Double) {
    applyUploadProgress(deliveryId, fraction)
}
