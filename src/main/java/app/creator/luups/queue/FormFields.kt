/*
 * Serializable sender form in which every field has a default, so a payload may omit any of them.
 */
package app.creator.luups.queue

import kotlinx.serialization.Serializable

@Serializable
data class FormFields(
    val senderName: String? = null,
    val senderEmail: String? = null,
    val senderPhone: String? = null,
    val message: String? = null,
    val tags: List<String> = emptyList(),
)
