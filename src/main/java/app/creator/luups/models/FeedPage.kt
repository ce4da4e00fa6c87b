/*
 * Models one feed page decoded with kotlinx.serialization, carrying access mode and gate, project,
 * customer, theme and viewer details, pinned and regular items, and an optional cursor for the
 * next page.
 */
package app.creator.luups.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Properties with a default value may be missing from the input, while the others are required, so
 * decoding fails when a field such as pins or items is absent.
 */
@Serializable
data class FeedPage(
    val mode: Mode,
    val unlocked: Boolean,
    val gate: Gate? = null,
    val canUpload: Boolean,
    val downloads: String? = null,
    val engagement: Boolean,
    val project: Project,
    val customer: Customer,
    val theme: Theme,
    val viewer: Viewer? = null,
    val pins: List<FeedPin>,
    val items: List<FeedItem>,
    val visitorId: String? = null,
    val nextCursor: Int? = null,
    val processing: Int? = null,
) {
    /**
     * Each constant is read and written as its lowercase SerialName string, so any other string
     * fails to decode.
     */
    @Serializable
    enum class Mode {
        @SerialName("off") OFF,

        @SerialName("open") OPEN,

        @SerialName("participate") PARTICIPATE,

        @SerialName("closed") CLOSED,
    }

    @Serializable
    enum class Gate {
        @SerialName("password") PASSWORD,

        @SerialName("link") LINK,

        @SerialName("login") LOGIN,
    }

    @Serializable
    data class Project(
        val uniqueId: String,
        val slug: String,
        val title: String? = null,
        val description: String? = null,
    )

    @Serializable
    data class Theme(
        val textColor: String? = null,
        val accentColor: String? = null,
        val bgColor: String? = null,
        val backgroundImage: String? = null,
        val customFont: String? = null,
    )

    @Serializable
    data class Viewer(val email: String, val name: String? = null)

    @Serializable
    data class Customer(
        val name: String? = null,
        val logo: String? = null,
        val support: String? = null,
    )
}
