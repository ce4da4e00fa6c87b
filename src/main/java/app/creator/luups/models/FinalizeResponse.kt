/*
 * The server's answer to finalizing a delivery: whether it is complete, how many files arrived and
 * which file ids were rejected. The queue confirms a delivery only when complete is true, the count
 * matches the ids it sent and nothing was rejected.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

/** Finalize result; absent keys decode as null. */
@Serializable
data class FinalizeResponse(
    val complete: Boolean? = null,
    val fileCount: Int? = null,
    val rejected: List<String>? = null,
)
