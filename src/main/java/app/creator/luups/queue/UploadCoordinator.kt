/*
 * Runs a persisted queue of deliveries through a three-step server pipeline: create the remote
 * delivery, upload each file to its own URL, then finalize. Every state change is checkpointed
 * back to the store. kick() is the single driver. It loops over processable items and calls
 * process(), which threads one mutable Box through create, uploadFiles and finalize so each step
 * starts from the previous step's copy. process() maps failures either to a terminal Failed state
 * or to a Queued state with a backoff time. Deletion races are settled by saveIfPresent: a
 * checkpoint that finds its row gone throws DeletedMidFlight, and the pass drops that item.
 */
package app.creator.luups.queue

import app.creator.luups.models.APIError
import app.creator.luups.models.CreateDeliveryRequest

import java.time.Instant
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Drives the delivery pipeline: create → upload media → finalize.
 *
 * - **Resumable**: each pass reloads the queue from [QueueStore] and
 *   continues every processable delivery where it left off; state is
 *   checkpointed after each step.
 * - **Serialized**: only one pass runs at a time ([stateMutex] guards the
 *   flags); a kick during a pass requests another pass.
 * - **Bounded**: permanent failures flip to a terminal
 *   [PendingDelivery.State.Failed], others are re-queued with backoff.
 * - **Expired URLs**: an expired upload URL is refreshed and the same file
 *   is uploaded once more.
 */
class UploadCoordinator(
    private val store: QueueStore,
    private val api: DeliveryAPI,
    private val uploader: FileUploader,
    private val urlMaxAgeMillis: Long = 9 * 60 * 1000L,
    private val now: () -> Instant = { Instant.now() },
) {

    /** Receives a [QueueEvent.Updated] whenever an item is saved. */
    var onEvent: ((QueueEvent) -> Unit)? = null

    // Guards only the two flags below; store, API and upload calls all run outside this lock.
    private val stateMutex = Mutex()
    // True while one kick() loop owns the queue; a second kick() seeing it true does not start
    // another loop.
    private var processing = false
    // Records a kick that arrived during a running pass, so the running loop makes one more pass
    // and picks up the new work.
    private var rerunRequested = false

    // ── Entry points ───────────────────────────────────────────────────────

    /** Enqueue a new delivery and (optionally) kick processing. */
    suspend fun enqueue(item: PendingDelivery, drain: Boolean = true) {
        store.save(item)
        emit(item)
        // With drain=false the item waits for a later kick(). If a pass is already running, kick()
        // only sets rerunRequested and returns.
        if (drain) kick()
    }

    /** Drain the queue from whatever's persisted. Idempotent; safe to call repeatedly. */
    suspend fun kick() {
        // Enter the processing state under the lock. The `while` below then
        // drains; the `finally` clears `processing` under the lock. We MUST
        // reset within the guarded mutation so two near-simultaneous kick()
        // calls can't both see processing=false and run two concurrent
        // process() loops.
        stateMutex.withLock {
            if (processing) {
                rerunRequested = true
                // A non-local return from the inline withLock lambda: the lock is released and
                // kick() exits without draining.
                return
            }
            processing = true
        }
        var released = false
        try {
            while (true) {
                // Cleared at the start of each pass, so only kicks arriving during this pass cause
                // another one.
                stateMutex.withLock { rerunRequested = false }
                // The queue is reloaded each pass, so items enqueued, retried or deleted since the
                // previous pass are seen. Each item is filtered by isProcessable at the current
                // time.
                val ready = store.all().filter { it.isProcessable(now()) }
                // Items run one at a time. process() lets only cancellation escape, so one item's
                // failure does not stop the rest.
                for (d in ready) process(d)
                // Read and released under one lock, so a kick arriving after this read finds
                // processing false and runs its own pass.
                val again = stateMutex.withLock {
                    rerunRequested.also { if (!it) { processing = false; released = true } }
                }
                // Example: kick A is mid-pass and kick B sets rerunRequested; A reads true here
                // and loops again instead of B running its own loop.
                if (!again) break
            }
        } finally {
            // NonCancellable so the reset still runs while this coroutine
            // is being cancelled; skipped when the loop already released.
            if (!released) withContext(NonCancellable) {
                stateMutex.withLock { processing = false }
            }
        }
    }

    /** Retries an item right away, clearing its backoff and any Failed state. */
    suspend fun retryNow(id: UUID) {
        val item = store.get(id) ?: return
        if (item.isFinished) return
        // Attempts and lastError are kept; only the backoff time and a Failed state are cleared.
        // For example, Failed("put_rejected", …) becomes Queued with nextRetryAt null.
        val updated = item.copy(
            nextRetryAt = null,
            state = if (item.state is PendingDelivery.State.Failed) PendingDelivery.State.Queued else item.state,
        )
        // Only re-enqueue a row that still exists: a delete() that ran
        // between get() and here wins over this retry.
        if (!runCatching { store.saveIfPresent(updated) }.getOrDefault(false)) return
        kick()
    }

    /**
     * Delete an item from the store. Checkpoints of a pass still working on
     * it then find nothing to write and stop (see [DeletedMidFlight]).
     */
    suspend fun delete(id: UUID) {
        // Leaves the processing flags alone; a pass working on this item stops at its next
        // persistOrAbort.
        store.delete(id)
    }

    // ── Pipeline ───────────────────────────────────────────────────────────

    private suspend fun process(input: PendingDelivery) {
        // The Box lets fail() start from the latest checkpointed copy, so progress such as remote
        // ids from create is kept in the failure record.
        val box = Box(input)
        try {
            // Items that already have remote state skip create; this is how a resumed or retried
            // item continues.
            if (box.item.remote == null) create(box)
            uploadFiles(box)
            finalize(box)
        } catch (e: CancellationException) {
            // Cancellation never becomes a failure state.
            throw e
        } catch (e: DeletedMidFlight) {
            // Item deleted mid-transfer, or a checkpoint the store failed to write.
            // Drop everything silently — no failure state, no resurrection.
            return
        } catch (e: APIError) {
            // Non-retryable API errors become permanent Failed states. The code is the server's
            // code for Server errors and "network" for other APIError kinds.
            fail(box, e.userMessage, errorCode(e), !e.isRetryable)
        } catch (e: FileUploadError) {
            // A Rejected status below 500, other than 403, is permanent. For example, 413 gives
            // Failed("put_rejected"), while 403, 5xx and any other FileUploadError are re-queued
            // with backoff.
            if (e is FileUploadError.Rejected && e.status < 500 && e.status != 403) {
                fail(box, "Storage rejected the file (HTTP ${e.status}).", "put_rejected", true)
            } else {
                fail(box, "Upload interrupted — will retry.", "put_failed", false)
            }
        } catch (e: Exception) {
            // Unclassified. Surface as a non-permanent failure and let backoff decide.
            fail(box, e.message ?: e::class.java.simpleName, "unknown", false)
        }
    }

    /** Registers the delivery with the server and stores its remote ids and upload URLs. */
    private suspend fun create(box: Box) {
        box.item = box.item.copy(state = PendingDelivery.State.Creating)
        // The Creating checkpoint is written before the request, so a deleted item never reaches
        // the server.
        persistOrAbort(box.item)

        val item = box.item
        val request = CreateDeliveryRequest(
            projectId = item.projectRef,
            senderName = item.form.senderName,
            senderEmail = item.form.senderEmail,
            senderPhone = item.form.senderPhone,
            message = item.form.message,
            tags = item.form.tags.takeIf { it.isNotEmpty() },
            termsAccepted = item.termsAccepted,
            files = item.files.map {
                // Files are sent in client order, which the positional mapping below relies on.
                CreateDeliveryRequest.File(name = it.name, size = it.size, type = it.mime)
            },
        )
        // If this throws, remote stays null and a later pass calls create again.
        val created = api.createDelivery(request)
        // Positional correspondence: client files[i] ↔ server files[i], so a
        // count mismatch is treated as a bad response.
        if (created.files.size != item.files.size) {
            throw APIError.Decoding("create returned ${created.files.size} files for ${item.files.size}")
        }

        // One timestamp covers every URL in the response; refreshStaleURLs ages them against
        // urlMaxAgeMillis.
        val issuedAt = now()
        val files = item.files.toMutableList()
        // mime is replaced with the server's contentType, and that value is used for the upload.
        created.files.forEachIndexed { i, s ->
            files[i] = files[i].copy(
                remoteFileId = s.fileId,
                urlIssuedAt = issuedAt,
                uploadURL = s.uploadUrl,
                mime = s.contentType,
            )
        }
        box.item = item.copy(
            remote = RemoteState(deliveryId = created.deliveryId, finalizeToken = created.finalizeToken),
            files = files,
            state = PendingDelivery.State.Uploading,
        )
        // Checkpoint the remote state so a later pass skips create.
        persistOrAbort(box.item)
    }

    private suspend fun uploadFiles(box: Box) {
        // Returns without uploading when the item has no remote state.
        val remote = box.item.remote ?: return
        box.item = box.item.copy(state = PendingDelivery.State.Uploading)
        persistOrAbort(box.item)

        // Runs before the loop so that URLs older than urlMaxAgeMillis, or URLs cleared by
        // finalize's upload_incomplete handling, are replaced before any upload.
        refreshStaleURLs(box, remote)

        for (i in box.item.files.indices) {
            val file = box.item.files[i]
            // Files already marked uploaded are skipped, so a resumed pass uploads only the
            // remainder.
            if (file.uploaded) continue
            val url = file.uploadURL
                ?: throw APIError.Decoding("missing upload URL for ${file.name}")
            val media = store.mediaFile(file)
            // Joins the item id and the remote file id; a null remote id leaves the part after "|"
            // empty.
            val tag = "${box.item.id}|${file.remoteFileId ?: ""}"
            try {
                uploader.upload(media, url, file.mime, tag)
            } catch (e: FileUploadError.ExpiredURL) {
                // Refresh this file's URL and upload it once more; a failure
                // here propagates to the outer handler.
                val ids = listOfNotNull(file.remoteFileId)
                // Only this file's id is sent. If remoteFileId is null the list is empty, and the
                // re-read URL below is the old one.
                refreshURLs(box, remote, ids)
                // Read again from box because refreshURLs replaced box.item.files.
                val refreshed = box.item.files[i]
                val freshURL = refreshed.uploadURL
                    ?: throw APIError.Decoding("refresh returned no URL for ${file.name}")
                uploader.upload(media, freshURL, refreshed.mime, tag)
            }
            // Copies from box.item rather than file so that fields replaced by a refresh are kept.
            val updated = box.item.files.toMutableList()
            updated[i] = updated[i].copy(uploaded = true)
            box.item = box.item.copy(files = updated)
            // Checkpoint after each file: a crash loses at most this upload.
            persistOrAbort(box.item)
        }
    }

    /** Refresh any URL of a pending file that is too old OR missing entirely. */
    private suspend fun refreshStaleURLs(box: Box, remote: RemoteState) {
        // Example with the default 9 minutes: at 12:10 the cutoff is 12:01, so a URL issued at
        // 12:00 is stale and one issued at 12:02 is not.
        val staleCutoff = now().minusMillis(urlMaxAgeMillis)
        // A null urlIssuedAt maps to Instant.MIN, which is always before the cutoff. Uploaded
        // files are never refreshed, and files without a remoteFileId are dropped by mapNotNull.
        val stale = box.item.files.filter { f ->
            !f.uploaded &&
                ((f.urlIssuedAt ?: Instant.MIN).isBefore(staleCutoff) || f.uploadURL == null)
        }.mapNotNull { it.remoteFileId }
        if (stale.isNotEmpty()) refreshURLs(box, remote, stale)
    }

    private suspend fun refreshURLs(box: Box, remote: RemoteState, fileIds: List<String>) {
        val response = api.refreshUploadURLs(
            deliveryId = remote.deliveryId,
            finalizeToken = remote.finalizeToken,
            fileIds = fileIds,
        )
        val issuedAt = now()
        // Files the response omits, and files with no remoteFileId, keep their old URL and
        // timestamp.
        val byId = response.files.associateBy { it.fileId }
        val files = box.item.files.map { f ->
            val rid = f.remoteFileId ?: return@map f
            val fresh = byId[rid] ?: return@map f
            f.copy(uploadURL = fresh.uploadUrl, urlIssuedAt = issuedAt, mime = fresh.contentType)
        }
        box.item = box.item.copy(files = files)
        // Checkpointed so that new URLs survive a crash.
        persistOrAbort(box.item)
    }

    private suspend fun finalize(box: Box) {
        val remote = box.item.remote ?: return
        box.item = box.item.copy(state = PendingDelivery.State.Finalizing)
        persistOrAbort(box.item)

        // The count of ids sent here is compared below with the server's fileCount.
        val fileIds = box.item.files.mapNotNull { it.remoteFileId }
        val response = try {
            api.finalize(remote.deliveryId, remote.finalizeToken, fileIds)
        } catch (e: APIError) {
            // Only the Server code "upload_incomplete" resets the files. The error is rethrown in
            // every case for process() to classify.
            if ((e as? APIError.Server)?.code == "upload_incomplete") {
                // The server is missing files: clear the URLs and upload
                // flags so the next pass re-uploads everything.
                val cleared = box.item.files.map {
                    it.copy(uploadURL = null, urlIssuedAt = null, uploaded = false)
                }
                box.item = box.item.copy(files = cleared)
                persistOrAbort(box.item)
            }
            throw e
        }
        val rejected = response.rejected ?: emptyList()
        // Example: with 3 ids, complete=true, fileCount=3 and rejected null, the delivery is
        // confirmed. fileCount 2 or any rejected entry throws Decoding instead, which process()
        // handles as an APIError.
        val confirmed = response.complete == true && response.fileCount == fileIds.size && rejected.isEmpty()
        if (!confirmed) {
            throw APIError.Decoding("finalize did not confirm every file")
        }

        val doneAt = now()
        box.item = box.item.copy(
            state = PendingDelivery.State.Done,
            completedAt = doneAt,
            nextRetryAt = null,
            lastError = null,
        )
        // Media is purged only after the Done state is saved.
        persistOrAbort(box.item)
        // If the Done save found the row deleted, persistOrAbort has already thrown and this purge
        // is skipped.
        store.purgeMedia(box.item.id)
    }

    private suspend fun fail(box: Box, message: String, code: String, permanent: Boolean) {
        // A permanent failure keeps attempts and lastError. A retryable one increments attempts;
        // for example, attempts 2 becomes 3 and nextRetryAt becomes now plus backoffMillis(3).
        box.item = if (permanent) {
            box.item.copy(
                state = PendingDelivery.State.Failed(code, message),
                nextRetryAt = null,
            )
        } else {
            val attempts = box.item.attempts + 1
            box.item.copy(
                state = PendingDelivery.State.Queued,
                attempts = attempts,
                lastError = message,
                nextRetryAt = now().plusMillis(PendingDelivery.backoffMillis(attempts)),
            )
        }
        // Plain persist rather than persistOrAbort: a deleted item is simply not written back, and
        // no exception escapes process().
        persist(box.item)
    }

    private fun errorCode(error: APIError): String = when (error) {
        is APIError.Server -> error.code
        else -> "network"
    }

    // ── Persistence ────────────────────────────────────────────────────────

    /**
     * Write the item back to the store if it is still present and emit a
     * [QueueEvent.Updated] for UI subscribers.
     *
     * Returns false when the item was **deleted mid-transfer** — checkpoints
     * must never resurrect a deleted entry. A store error counts as not saved.
     */
    private suspend fun persist(item: PendingDelivery): Boolean {
        // getOrDefault(false) treats a store exception as not saved: nothing is emitted, and
        // persistOrAbort stops the pass so the stored row is retried as it stands.
        val saved = runCatching { store.saveIfPresent(item) }.getOrDefault(false)
        if (saved) emit(item)
        return saved
    }

    /**
     * [persist] for checkpoints that must happen: throws [DeletedMidFlight]
     * when the item is gone (or the store failed), aborting the pipeline instead
     * of continuing to upload bytes no one will clean up.
     */
    private suspend fun persistOrAbort(item: PendingDelivery) {
        if (!persist(item)) throw DeletedMidFlight()
    }

    /** Thrown by [persistOrAbort] when its item was deleted during processing or not written. */
    private class DeletedMidFlight : Exception()

    private fun emit(item: PendingDelivery) {
        /**
         * The handler is read at call time and invoked on the calling coroutine; with no handler
         * set, nothing happens.
         */
        onEvent?.invoke(QueueEvent.Updated(item))
    }

    /** Holds the item under process; each step replaces [item] with its updated copy. */
    private class Box(var item: PendingDelivery)
}
