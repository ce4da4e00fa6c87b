/*
 * Serializable body of a feedback message with the sender's e-mail.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class FeedbackBody(val message: String, val email: String)
