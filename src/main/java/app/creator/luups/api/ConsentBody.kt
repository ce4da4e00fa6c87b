/*
 * Serializable body holding one customer ID, keyed by its property name customerId.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class ConsentBody(val customerId: String)
