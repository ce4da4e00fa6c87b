package app.creator.luups.queue

import kotlinx.serialization.Serializable

/** Server-side delivery id and finalize token of an upload. */
@Serializable
data class RemoteState(val deliveryId: String, val finalizeToken: String)
