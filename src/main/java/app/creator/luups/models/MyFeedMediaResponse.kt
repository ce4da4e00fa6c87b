/*
 * Serializable model pairing a project with its media list.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class MyFeedMediaResponse(
    val project: Project,
    val customer: MyFeedsResponse.Entry.Customer? = null,
    val media: List<FeedMedia>
) {
    @Serializable
    data class Project(
        val id: String,
        val slug: String,
        val title: String
    )
}
