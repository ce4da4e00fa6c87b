/*
 * Serializable result holding a required token and an optional email.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class OTPVerifyResponse(
    val token: String,
    val email: String? = null,
)
