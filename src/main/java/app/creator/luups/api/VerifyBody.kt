/*
 * Serializable pair of email and code; both are required when decoding.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
data class VerifyBody(val email: String, val code: String)
