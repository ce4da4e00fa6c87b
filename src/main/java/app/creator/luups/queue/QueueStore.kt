/*
 * Keeps pending deliveries as one JSON record per id in a Queue folder, with each item's media in
 * a PendingMedia subfolder named by the same id. Every public suspend call moves to the IO
 * dispatcher and holds one shared mutex, so reads and writes through this instance never
 * interleave. Building the store creates both folders and drops media folders that have no record.
 */
package app.creator.luups.queue

import app.creator.luups.models.LuupsJson
import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class QueueStore(
    root: File,
) {
    val queueDirectory = File(root, "Queue")
    val mediaDirectory = File(root, "PendingMedia")
    private val mutex = Mutex()

    init {
        queueDirectory.mkdirs()
        mediaDirectory.mkdirs()
        // Runs without the mutex, before any caller can reach the store.
        sweepOrphanedMedia()
    }

    // Remove media folders for items that no longer have a matching record.
    private fun sweepOrphanedMedia() {
        mediaDirectory.listFiles { file -> file.isDirectory }?.forEach { folder ->
            if (!File(queueDirectory, "${folder.name}.json").exists()) {
                folder.deleteRecursively()
            }
        }
    }

    suspend fun all(): List<PendingDelivery> = withContext(Dispatchers.IO) {
        mutex.withLock { readAll() }
    }

    suspend fun get(id: UUID): PendingDelivery? = withContext(Dispatchers.IO) {
        mutex.withLock { read(fileFor(id)) }
    }

    suspend fun save(item: PendingDelivery) = withContext(Dispatchers.IO) {
        mutex.withLock { write(item) }
    }

    // Writes only if the item still exists.
    suspend fun saveIfPresent(item: PendingDelivery): Boolean = withContext(Dispatchers.IO) {
        mutex.withLock {
            val file = fileFor(item.id)
            // Returning false without writing keeps a late update from recreating an item that
            // delete already removed.
            if (!file.exists()) return@withLock false
            write(item)
            true
        }
    }

    suspend fun delete(id: UUID): Unit = withContext(Dispatchers.IO) {
        mutex.withLock {
            // The record goes first, so if the process stops in between, the leftover media folder
            // is removed by the sweep on the next construction.
            fileFor(id).delete()
            File(mediaDirectory, id.toString()).deleteRecursively()
        }
    }

    suspend fun purgeMedia(id: UUID): Unit = withContext(Dispatchers.IO) {
        mutex.withLock { File(mediaDirectory, id.toString()).deleteRecursively() }
    }

    /**
     * Pure path building with no lock or IO, resolved under mediaDirectory.
     */
    fun mediaFile(file: PendingFile): File = File(mediaDirectory, file.relativePath)

    suspend fun totalQueuedBytes(): Long = withContext(Dispatchers.IO) {
        mutex.withLock {
            // Finished items count as zero; unfinished items of 3 and 5 bytes plus a finished one
            // of 10 give 8.
            readAll().filterNot(PendingDelivery::isFinished).sumOf(PendingDelivery::totalBytes)
        }
    }

    /** Writes to a temporary file, then moves it over the record. */
    private fun write(item: PendingDelivery) {
        val text = LuupsJson.encodeToString(PendingDelivery.serializer(), item)
        val destination = fileFor(item.id)
        val temporary = File(queueDirectory, "${item.id}.json.tmp")
        temporary.writeText(text)
        try {
            Files.move(
                temporary.toPath(),
                destination.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (_: AtomicMoveNotSupportedException) {
            // Used where the file system cannot move atomically; the record is still replaced.
            Files.move(temporary.toPath(), destination.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }

    /**
     * Only .json files match, so leftover .json.tmp files are ignored, and results come oldest
     * first by createdAt.
     */
    private fun readAll(): List<PendingDelivery> =
        queueDirectory.listFiles { file -> file.isFile && file.extension == "json" }
            .orEmpty()
            .mapNotNull(::read)
            .sortedBy(PendingDelivery::createdAt)

    /**
     * Any read or decode failure yields null, so a corrupt record is left out of all() and makes
     * get return null.
     */
    private fun read(file: File): PendingDelivery? = runCatching {
        LuupsJson.decodeFromString(PendingDelivery.serializer(), file.readText())
    }.getOrNull()

    private fun fileFor(id: UUID): File = File(queueDirectory, "$id.json")
}
