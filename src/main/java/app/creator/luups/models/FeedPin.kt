/*
 * Holds one feed item as a serializable record, in which only id and type must be present.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

/**
 * Every other field defaults to null, so input that lacks those keys still decodes.
 */
@Serializable
data class FeedPin(
    val id: String,
    val type: String,
    val aspect: String? = null,
    val src: String? = null,
    val hasHls: Boolean? = null,
    val hls: String? = null,
    val duration: Int? = null,
    val likes: Int? = null,
    val comments: Int? = null,
    val liked: Boolean? = null,
)
