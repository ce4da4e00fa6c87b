/*
 * Defines the serializable body for creating a delivery: a required project id and file list, with
 * optional sender details, message and tags, and terms accepted by default.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

/**
 * Request body for creating a delivery
 */
@Serializable
data class CreateDeliveryRequest(
    val projectId: String,
    val senderName: String? = null,
    val senderEmail: String? = null,
    val senderPhone: String? = null,
    val message: String? = null,
    val tags: List<String>? = null,
    val termsAccepted: Boolean = true,
    val files: List<File>
) {
    /**
     * Carries only each file's name, size and type, not its content; all three fields lack
     * defaults, so decoding fails if any is absent.
     */
    @Serializable
    data class File(
        val name: String,
        val size: Long,
        val type: String
    )
}
