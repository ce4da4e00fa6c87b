/*
 * Serializable body wrapping a single email string under the serial name email.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class EmailBody(val email: String)
