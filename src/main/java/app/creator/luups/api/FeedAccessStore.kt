/*
 * Keeps per-ref feed access tokens and one bearer token with its e-mail in a JSON file under the
 * given root. Every public call takes the mutex, loads the cached state and, for changes, builds a
 * new copy, caches it and rewrites the whole file. A missing or unreadable file gives empty state,
 * and a failed write is ignored, so the cache can hold changes the file lacks.
 */
package app.creator.luups.api

import app.creator.luups.atomicWriteText
import app.creator.luups.models.LuupsJson
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable

/**
 * Persists feed access tokens (per ref) and an optional bearer token with its e-mail
 * in a JSON file, so they survive restarts.
 */
class FeedAccessStore(private val root: File) {
    private val file = File(root, "feed-access.json")
    private val mutex = Mutex()
    /**
     * Null until the first load; after that the file is not read again.
     */
    private var state: State? = null

    suspend fun accessToken(ref: String): String? = mutex.withLock { load().accessTokens[ref] }

    suspend fun setAccessToken(token: String, ref: String) = mutex.withLock {
        val s = load()
        // A new token for an existing ref replaces the old one.
        persist(s.copy(accessTokens = s.accessTokens + (ref to token)))
    }

    suspend fun bearer(): String? = mutex.withLock { load().bearerToken }
    suspend fun bearerEmail(): String? = mutex.withLock { load().bearerEmail }

    suspend fun setBearer(token: String, email: String) = mutex.withLock {
        val s = load()
        persist(s.copy(bearerToken = token, bearerEmail = email))
    }

    /**
     * Clears only the bearer token and e-mail; access tokens stay.
     */
    suspend fun signOut() = mutex.withLock {
        val s = load()
        persist(s.copy(bearerToken = null, bearerEmail = null))
    }

    /**
     * Callers hold the mutex, so the file is read at most once.
     */
    private suspend fun load(): State {
        state?.let { return it }
        val loaded = withContext(Dispatchers.IO) {
            runCatching { LuupsJson.decodeFromString(State.serializer(), file.readText()) }.getOrNull()
        } ?: State()
        state = loaded
        return loaded
    }

    private suspend fun persist(s: State) {
        // Cached first, so later reads see the new state even when the write fails.
        state = s
        withContext(Dispatchers.IO) {
            runCatching {
                root.mkdirs()
                atomicWriteText(file, LuupsJson.encodeToString(State.serializer(), s))
            }
        }
    }

    @Serializable
    internal data class State(
        val accessTokens: Map<String, String> = emptyMap(),
        val bearerToken: String? = null,
        val bearerEmail: String? = null,
    )
}
