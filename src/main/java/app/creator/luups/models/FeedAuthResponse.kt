/*
 * Serializable response holding only the access token returned for feed authentication.
 */
package app.creator.luups.models

import kotlinx.serialization.Serializable

@Serializable
data class FeedAuthResponse(val accessToken: String)
