package app.creator.luups.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Under kotlinx.serialization, properties with a null default may be missing from the input and
 * decode as null; the others must be present or decoding fails.
 */
@Serializable
data class ProjectInfo(
    val isAccepting: Boolean,
    val lockReason: String? = null,
    val project: Project,
    val customer: Customer,
    val settings: Settings,
    val terms: Terms? = null
) {
    /**
     * Only uniqueId, slug and status are required; status is a plain string, so any value decodes.
     */
    @Serializable
    data class Project(
        val uniqueId: String,
        val slug: String,
        val title: String? = null,
        val description: String? = null,
        val status: String
    )

    @Serializable
    data class Customer(
        val uniqueId: String,
        val name: String? = null,
        val logo: String? = null,
        val supportEmail: String? = null
    )

    /**
     * The limits and require flags have no defaults and must be supplied; an absent feedMode or
     * feedDownloads decodes as null, not OFF.
     */
    @Serializable
    data class Settings(
        val logo: String? = null,
        val backgroundImage: String? = null,
        val textColor: String? = null,
        val accentColor: String? = null,
        val bgColor: String? = null,
        val customFont: String? = null,
        val formTitle: String? = null,
        val formDescription: String? = null,
        val maxFiles: Int,
        val maxUploadMb: Int,
        val requireFiles: Boolean,
        val acceptFilter: AcceptFilter,
        val tags: List<String>,
        val requireName: Boolean,
        val requireEmail: Boolean,
        val requirePhone: Boolean,
        val feedMode: FeedMode? = null,
        val feedDownloads: FeedDownloads? = null
    ) {
        /**
         * Matched by the lowercase SerialName values; other strings fail under default Json
         * settings.
         */
        @Serializable
        enum class FeedMode { @SerialName("off") OFF, @SerialName("open") OPEN, @SerialName("participate") PARTICIPATE, @SerialName("closed") CLOSED }

        @Serializable
        enum class FeedDownloads { @SerialName("off") OFF, @SerialName("selected") SELECTED, @SerialName("all") ALL }
    }

    /**
     * Declared on ProjectInfo but used by Settings.acceptFilter.
     */
    @Serializable
    enum class AcceptFilter { 
        @SerialName("images") IMAGES,
        @SerialName("videos") VIDEOS,
        @SerialName("both") BOTH
    }

    /**
     * Only text is required; version and updated are kept as unparsed strings.
     */
    @Serializable
    data class Terms(
        val text: String,
        val version: String? = null,
        val updated: String? = null
    )
}
