package app.creator.luups.ui.screens

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.creator.luups.AppModel
import app.creator.luups.models.APIError
import app.creator.luups.models.FeedItem
import app.creator.luups.models.FeedMedia
import app.creator.luups.models.FeedPage
import app.creator.luups.models.FeedPin
import app.creator.luups.models.mergeFeedPage
import java.util.concurrent.CancellationException

/** Feed screen state: the loaded page, its pins and items, paging, likes and comment threads. */
class FeedScreenModel(val ref: String, val app: AppModel) {
    /**
     * Holds the most recent base page from a successful load; stays null until one succeeds, and a
     * failed load keeps the previous value.
     */
    var page by mutableStateOf<FeedPage?>(null)
        private set
    var pins by mutableStateOf<List<FeedPin>>(emptyList()); private set
    var items by mutableStateOf<List<FeedItem>>(emptyList()); private set
    var nextCursor by mutableStateOf<Int?>(null); private set
    /**
     * Each successful base load increments this counter. loadMore records it before its request
     * and discards the result if it changed, so a stale slice is never merged into a fresh list.
     * It is a plain field, not Compose state, because nothing renders it.
     */
    private var listGeneration = 0
    var loading by mutableStateOf(false); private set
    var loadingMore by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null); private set
    /**
     * Changing the sort re-orders posts at once, because posts reads it on every access. The
     * server only sees the new value as sort.value on the next load or loadMore call.
     */
    var sort by mutableStateOf(FeedSort.Captured)
    var threads by mutableStateOf<Map<String, FeedCommentThread>>(emptyMap()); private set
    /**
     * Records the token in effect when the current page was fetched. It is updated only by a
     * successful load.
     */
    var knownAccessToken by mutableStateOf<String?>(null); private set

    /**
     * Every media of every item as its own post. Posts of pinned items come first in feed order;
     * the rest are ordered by the current sort key, descending, then by id, descending.
     */
    val posts: List<FeedPost> get() {
        // Every access rebuilds this list from items. Only pinned == true counts as pinned, so
        // null or false items go to the sorted part.
        val pinned = ArrayList<FeedPost>()
        val rest = ArrayList<FeedPost>()
        for (item in items) {
            val itemPosts = item.media.map { FeedPost(item, it) }
            if (item.pinned == true) pinned += itemPosts else rest += itemPosts
        }
        // Ties on the sort key fall back to id. For example, keys 7, 3 and 7 on posts with ids a <
        // b give 7(b), 7(a), 3.
        val ordered = rest.sortedWith(compareByDescending<FeedPost> { it.sortKey(sort) }.thenByDescending { it.id })
        return pinned + ordered
    }

    /** Everything paging moves through: pins first, then the ranked content. */
    val entries: List<FeedPagerEntry> get() = pins.map(FeedPagerEntry::Pin) + posts.map(FeedPagerEntry::Post)

    /** The stored feed access token for this project, else the saved project's own token. */
    private suspend fun accessToken(): String? = app.feedAccess.accessToken(ref) ?: app.project(ref)?.feedAccessToken

    /** Load the first page. [reset] shows the loading state while it runs. */
    suspend fun load(reset: Boolean) {
        // Without reset the loading flag is not raised, yet the finally block still clears it.
        if (reset) loading = true
        error = null
        try {
            val token = accessToken()
            // A null cursor requests the first page.
            val loaded = app.api.feed(ref, token, app.visitorId, app.feedAccess.bearer(), null, sort.value)
            // A fresh base page supersedes any in-flight load-more.
            listGeneration++
            page = loaded
            pins = loaded.pins
            items = loaded.items
            nextCursor = loaded.nextCursor
            // The token this page was fetched under.
            knownAccessToken = token
            // Every comment thread is dropped, so loadThread fetches again under the new page and
            // token.
            threads = emptyMap()
        } catch (err: CancellationException) {
            throw err
        } catch (err: APIError) {
            // On failure, page, items and cursor keep their previous values and only error
            // changes.
            error = err.userMessage
        } catch (err: Exception) {
            error = err.message ?: "Something went wrong."
        } finally {
            loading = false
        }
    }

    /** Page in the next slice. Best-effort: a failure keeps what is shown. */
    suspend fun loadMore() {
        // A null cursor means there are no more pages. The loadingMore flag allows only one page
        // request at a time.
        val cursor = nextCursor ?: return
        if (loadingMore) return
        loadingMore = true
        val generation = listGeneration
        try {
            val loaded = app.api.feed(ref, accessToken(), app.visitorId, app.feedAccess.bearer(), cursor, sort.value)
            // For example, if generation 4 is captured and a reset load finishes mid-request and
            // makes it 5, the slice is dropped, though loadingMore is still cleared.
            if (generation == listGeneration) {
                // New items are combined with the existing list through mergeFeedPage instead of
                // being appended directly.
                items = mergeFeedPage(items, loaded.items)
                nextCursor = loaded.nextCursor
            }
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            // The cursor is kept, so a later call retries it.
        } finally {
            loadingMore = false
        }
    }

    /** Verify the password, store its token and reload; true if the page is now unlocked. */
    suspend fun submitPassword(password: String): Boolean {
        return try {
            val response = app.api.feedAuth(ref, password)
            // The token is stored before the reload so that accessToken() inside load uses it.
            app.feedAccess.setAccessToken(response.accessToken, ref)
            load(reset = true)
            // load does not throw for API failures, so the result comes from whatever page holds
            // after the reload.
            page?.unlocked == true
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            false
        }
    }

    /** Ask the server to send a login code to [email]. */
    suspend fun requestLoginCode(email: String): Boolean {
        return try {
            // Returns the API's own boolean, and any non-cancellation failure becomes false.
            app.api.requestLoginCode(email)
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            false
        }
    }

    /** Verify the sign-in [code] and sign the reader in. */
    suspend fun verifyLoginCode(email: String, code: String): Boolean {
        return try {
            val response = app.api.verifyLoginCode(email, code)
            // The email from the response takes precedence, with the typed email as fallback.
            app.feedAccess.setBearer(response.token, response.email ?: email)
            load(reset = true)
            page?.unlocked == true
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            false
        }
    }

    /** Optimistically toggle the like on media [fileId], then reconcile with the server. */
    suspend fun toggleLike(fileId: String) {
        // The lambda sets this value. If no media has fileId the lambda never runs, it stays
        // false, and the server call still goes out.
        var wasLiked = false
        updateMedia(fileId) { media ->
            wasLiked = media.liked == true
            // For example, liked=false with likes=4 becomes liked=true with likes=5. maxOf keeps
            // the count at zero or above, so a null count on a liked media gives 0.
            media.copy(liked = !wasLiked, likes = maxOf(0, (media.likes ?: 0) + if (wasLiked) -1 else 1))
        }
        try {
            val response = app.api.like(ref, "file", fileId, app.visitorId, accessToken(), app.feedAccess.bearer())
            // The server's values replace the optimistic guess outright.
            updateMedia(fileId) { it.copy(likes = response.likes, liked = response.liked) }
        } catch (err: CancellationException) {
            throw err
        } catch (_: Exception) {
            // The rollback applies the opposite change to the current count rather than restoring
            // a saved one. For example, 5 goes back to 4 and liked becomes false.
            updateMedia(fileId) { it.copy(liked = wasLiked, likes = maxOf(0, (it.likes ?: 0) + if (wasLiked) 1 else -1)) }
        }
    }

    /** First page of the comments on media [fileId]; a failed request leaves the thread unloaded. */
    suspend fun loadThread(fileId: String) {
        val current = threads[fileId]
        // Returns early if the thread is loaded or a request is in flight. A thread whose earlier
        // request failed is neither, so calling again retries it.
        if (current != null && (current.loaded || current.loading)) return
        // The loading flag is set before the suspension so that overlapping calls hit the guard
        // above.
        threads = threads.toMutableMap().apply { put(fileId, (current ?: FeedCommentThread()).copy(loading = true)) }
        try {
            val token = accessToken()
            val bearer = app.feedAccess.bearer()
            // The inner try turns request failures into null. The outer try exists only to clear
            // loading on cancellation; without it the thread would stay loading and the guard
            // would block every later attempt.
            val loaded = try {
                app.api.comments(ref, "file", fileId, app.visitorId, token, bearer, null)
            } catch (err: CancellationException) {
                throw err
            } catch (_: Exception) {
                null
            }
            // A reload that dropped the thread meanwhile wins: the else branch leaves it unloaded,
            // so it is fetched again under the new token.
            if (loaded != null && threads[fileId] != null) {
                threads = threads.toMutableMap().apply {
                    // The first page replaces the whole thread, including any comments posted into
                    // it earlier.
                    put(fileId, FeedCommentThread(loaded.comments, loaded.nextCursor, loaded = true, loading = false))
                }
            } else {
                // Reads threads again because it may have changed while the request was suspended.
                threads = threads.toMutableMap().apply { put(fileId, (threads[fileId] ?: FeedCommentThread()).copy(loading = false)) }
            }
        } catch (err: CancellationException) {
            threads = threads.toMutableMap().apply { put(fileId, (threads[fileId] ?: FeedCommentThread()).copy(loading = false)) }
            throw err
        }
    }

    /** Page in older comments on media [fileId]. Best-effort: a failure keeps what is shown. */
    suspend fun loadMoreThread(fileId: String) {
        // Needs an existing thread with a cursor, and it bails out while another request on that
        // thread is running.
        val current = threads[fileId] ?: return
        val cursor = current.nextCursor ?: return
        if (current.loading) return
        threads = threads.toMutableMap().apply { put(fileId, current.copy(loading = true)) }
        try {
            val token = accessToken()
            val bearer = app.feedAccess.bearer()
            val loaded = try {
                app.api.comments(ref, "file", fileId, app.visitorId, token, bearer, cursor)
            } catch (err: CancellationException) {
                throw err
            } catch (_: Exception) {
                null
            }
            // If load cleared the threads during the request, returns without recreating the
            // entry.
            val latest = threads[fileId] ?: return
            threads = threads.toMutableMap().apply {
                put(fileId, if (loaded != null) {
                    // Older comments go after the ones already shown, keeping newest first.
                    latest.copy(comments = latest.comments + loaded.comments, nextCursor = loaded.nextCursor, loading = false)
                } else {
                    latest.copy(loading = false)
                })
            }
        } catch (err: CancellationException) {
            // Only clears the flag when the entry still exists, so a cleared map stays empty.
            threads[fileId]?.let { latest ->
                threads = threads.toMutableMap().apply { put(fileId, latest.copy(loading = false)) }
            }
            throw err
        }
    }

    /**
     * Post a comment on media [fileId]. The loaded thread takes the new comment, and the media's
     * comment count and preview follow. Returns whether the server accepted it; a 401 from the
     * server signs the feed user out.
     */
    suspend fun postComment(fileId: String, body: String, name: String?): Boolean {
        val token = accessToken()
        val bearer = app.feedAccess.bearer()
        val response = try {
            app.api.comment(ref, "file", fileId, name, body, app.visitorId, token, bearer)
        } catch (err: CancellationException) {
            throw err
        } catch (err: APIError) {
            // Only a server 401 triggers sign-out. Every other failure just reports false.
            if (err is APIError.Server && err.status == 401) app.signOutFeedUser()
            return false
        } catch (_: Exception) {
            return false
        }
        // Only a thread that is already present receives the new comment, at its front; no entry
        // is created for a thread that was never opened.
        threads[fileId]?.let { thread ->
            threads = threads.toMutableMap().apply {
                put(fileId, thread.copy(comments = listOf(response.comment) + thread.comments))
            }
        }
        updateMedia(fileId) { media ->
            media.copy(
                comments = response.comments,
                commentsPreview = (listOf(response.comment) + (media.commentsPreview ?: emptyList())).take(3),
            )
        }
        return true
    }

    /** Replace media [fileId] with [transform]'s result in the first item that holds it. */
    private fun updateMedia(fileId: String, transform: (FeedMedia) -> FeedMedia) {
        // The flag stops the search after the first matching item, so later items holding the same
        // fileId are left unchanged. Items is reassigned to a new list even when nothing matches.
        var done = false
        items = items.map { item ->
            if (done) return@map item
            val index = item.media.indexOfFirst { it.fileId == fileId }
            if (index >= 0) {
                done = true
                // The media list is copied before the slot is replaced, so the old item's list is
                // never modified.
                item.copy(media = item.media.toMutableList().also { it[index] = transform(it[index]) })
            } else {
                item
            }
        }
    }
}
