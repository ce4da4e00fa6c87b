/*
 * Turns a picked media file into a queued PendingFile. importFile opens a content URI, then
 * importStream finds a supported type from the name, copies the bytes into a per-delivery folder
 * and checks the size of the copy. Names pass through normalizeName before the type lookup and
 * through sanitize before they become part of the disk path. Every rejection is thrown as an
 * ImportError subclass, and any partly written copy is deleted first.
 */
package app.creator.luups.queue

import android.content.ContentResolver
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID

/**
 * Rules for importing a picked media file into the on-device queue.
 * The Android content-URI copy is a thin adapter around [importStream].
 */
object MediaImporter {

    /**
     * 2048 * 1024 * 1024 = 2,147,483,648 bytes; the L suffix makes the product a Long, since it
     * would overflow Int.
     */
    const val MAX_FILE_BYTES = 2_048L * 1024 * 1024

    sealed class ImportError(message: String) : Exception(message) {
        class TooLarge(val name: String) :
            ImportError("“$name” exceeds the 2048 MB per-file limit.")
        class Unreadable(val name: String) :
            ImportError(name)
        class UnsupportedType(val name: String) :
            ImportError(name)
    }

    data class SupportedType(val mime: String, val kind: MediaKind)

    /**
     * Keys are lowercase extensions, so lookups must lowercase first; an unlisted extension makes
     * importStream throw UnsupportedType.
     */
    val supported: Map<String, SupportedType> = mapOf(
        "jpg" to SupportedType("image/jpeg", MediaKind.IMAGE),
        "jpeg" to SupportedType("image/jpeg", MediaKind.IMAGE),
        "png" to SupportedType("image/png", MediaKind.IMAGE),
        "webp" to SupportedType("image/webp", MediaKind.IMAGE),
        "heic" to SupportedType("image/heic", MediaKind.IMAGE),
        "gif" to SupportedType("image/gif", MediaKind.IMAGE),
        "mp4" to SupportedType("video/mp4", MediaKind.VIDEO),
        "mov" to SupportedType("video/quicktime", MediaKind.VIDEO),
        "webm" to SupportedType("video/webm", MediaKind.VIDEO),
    )

    /** Rejects empty files as unreadable and files above [MAX_FILE_BYTES] as too large. */
    internal fun validateSize(size: Long, name: String): Long {
        if (size <= 0) throw ImportError.Unreadable(name)
        if (size > MAX_FILE_BYTES) throw ImportError.TooLarge(name)
        return size
    }

    /** Renames a .pvt file to .heic; any other name is returned unchanged. */
    fun normalizeName(name: String): String {
        val ext = extensionOf(name).lowercase()
        // The check ignores case, so "IMG_1.PVT" becomes "IMG_1.heic".
        return if (ext != "pvt") name else "${stemOf(name)}.heic"
    }

    fun sanitize(name: String): String {
        // Slashes and backslashes become underscores so the name stays a single path segment, and
        // newline-type characters and NUL are dropped.
        val cleaned = name.replace("/", "_").replace("\\", "_")
            .filter { !it.isNewlineChar() && it != '\u0000' }
        // Names over 120 characters keep the first 100 characters of the stem plus the extension,
        // so a 130-character "….mp4" becomes 104 characters.
        val shortened = if (cleaned.length <= 120) cleaned else {
            val ext = extensionOf(cleaned)
            val stem = stemOf(cleaned).take(100)
            if (ext.isNotEmpty()) "$stem.$ext" else stem
        }
        // A name that filters down to nothing, such as "\n", becomes "file".
        return shortened.ifEmpty { "file" }
    }

    /**
     * Opens [source] through [resolver] and copies it to
     * `<mediaRoot>/<deliveryId>/<index>_<name>` via [importStream].
     */
    fun importFile(
        resolver: ContentResolver,
        source: Uri,
        originalName: String,
        deliveryId: UUID,
        index: Int,
        mediaRoot: File,
    ): PendingFile {
        // openInputStream may throw or return null, and both cases are reported as Unreadable with
        // the original name.
        val input: InputStream = try {
            resolver.openInputStream(source)
        } catch (e: Exception) {
            null
        } ?: throw ImportError.Unreadable(originalName)
        input.use { return importStream(it, originalName, deliveryId, index, mediaRoot) }
    }

    /** Stream-based core of [importFile]. */
    internal fun importStream(
        input: InputStream,
        originalName: String,
        deliveryId: UUID,
        index: Int,
        mediaRoot: File,
    ): PendingFile {
        val resolvedName = normalizeName(originalName)
        val ext = extensionOf(resolvedName).lowercase()
        // The type check runs before any directory or file is created, so an unsupported name
        // leaves nothing on disk.
        val info = supported[ext] ?: throw ImportError.UnsupportedType(originalName)

        val safeName = sanitize(resolvedName)
        val dir = File(mediaRoot, deliveryId.toString()).apply { mkdirs() }
        val dest = File(dir, "${index}_$safeName")
        dest.delete()

        try {
            FileOutputStream(dest).use { out -> input.copyTo(out) }
        } catch (e: IOException) {
            // After a failed copy no partial file is left, and the error is reported as Unreadable
            // rather than as the IOException.
            dest.delete()
            throw ImportError.Unreadable(originalName)
        }

        val size = try {
            // The size comes from the bytes actually written, because the stream gives no length
            // up front. An empty copy or one above MAX_FILE_BYTES is deleted and its ImportError
            // is rethrown.
            validateSize(dest.length(), originalName)
        } catch (e: ImportError) {
            dest.delete()
            throw e
        }

        // relativePath is relative to mediaRoot, for example "<deliveryId>/3_clip.mp4", while
        // name holds only the sanitized name.
        return PendingFile(
            relativePath = "$deliveryId/${index}_$safeName",
            name = safeName,
            size = size,
            mime = info.mime,
            kind = info.kind,
        )
    }

    private fun Char.isNewlineChar(): Boolean =
        this == '\n' || this == '\r' || this == '\u000B' || this == '\u000C' ||
            this == '\u0085' || this == '\u2028' || this == '\u2029'

    /** Extension after the last interior dot; a trailing "." or no interior
     *  dot yields "". */
    private fun extensionOf(name: String): String {
        val dot = name.lastIndexOf('.')
        // "a.b.mp4" gives "mp4", ".hidden" gives "" because its dot is at index 0, and "clip."
        // gives "".
        return if (dot <= 0 || dot == name.length - 1) "" else name.substring(dot + 1)
    }

    /** Name without its extension. */
    private fun stemOf(name: String): String {
        val dot = name.lastIndexOf('.')
        return if (dot <= 0 || dot == name.length - 1) name else name.substring(0, dot)
    }
}
