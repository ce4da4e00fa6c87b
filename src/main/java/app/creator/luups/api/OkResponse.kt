/*
 * Serializable reply whose optional ok flag is null when the field is absent.
 */
package app.creator.luups.api

import kotlinx.serialization.Serializable

@Serializable
internal data class OkResponse(val ok: Boolean? = null)
