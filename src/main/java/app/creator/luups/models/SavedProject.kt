/*
 * Holds one saved project as serializable data, pairing what the user typed with an optional
 * cached server lookup and its fetch time, with Instants written as ISO-8601 text.
 */
package app.creator.luups.models

import java.time.Instant
import kotlinx.serialization.Serializable

/**
 * A saved project entry, keyed by its typed [ref]. [info] is the cached [ProjectInfo],
 * with [infoFetchedAt] recording when it was fetched.
 */
@Serializable
data class SavedProject(
    val ref: String,
    @Serializable(with = InstantIso8601Serializer::class)
    val addedAt: Instant = Instant.now(),
    val feedAccessToken: String? = null,
    val info: ProjectInfo? = null,
    @Serializable(with = InstantIso8601Serializer::class)
    val infoFetchedAt: Instant? = null,
) {
    /**
     * Computed from ref and not stored, so entries with the same typed ref share an id and no
     * separate id key is serialized.
     */
    val id: String get() = ref

    /** Title shown on a card — the form title when known, else the project title, else the typed ref. */
    val displayTitle: String
        get() = info?.settings?.formTitle ?: info?.project?.title ?: ref
}
