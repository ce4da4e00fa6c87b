/*
 * Serializable request body that carries one password string.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
data class PasswordBody(val password: String)
