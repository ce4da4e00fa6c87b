/*
 * Uploads one local file with an HTTP PUT, streaming it in 8 KiB segments and reporting the
 * fraction written through onProgress. upload parses the task description into a (deliveryId,
 * localId) pair and wraps the file in ProgressRequestBody, whose callback forwards fractions only
 * when that pair parsed. The call runs on Dispatchers.IO, and the status code becomes either
 * success or a FileUploadError. onProgress is looked up at each chunk, so it should be assigned
 * before upload starts.
 */
package app.creator.luups.queue

import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.source

/**
 * [FileUploader] backed by OkHttp. PUTs each file to its upload URL and
 * reports progress per written chunk through [onProgress], keyed by the
 * (deliveryId, localId) parsed from the task description. If that identity
 * is missing, progress callbacks are suppressed but uploads still work.
 */
class OkHttpFileUploader(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build(),
) : FileUploader {

    /** Set before upload(): (deliveryId, localId) for progress keying. */
    var onProgress: ((UUID, String, Double) -> Unit)? = null

    override suspend fun upload(
        file: File,
        url: String,
        contentType: String,
        taskDescription: String,
    ) {
        val identity = parseTaskDescription(taskDescription)
        val requestBody = ProgressRequestBody(
            file = file,
            mediaType = contentType.toMediaTypeOrNull(),
            onFraction = { fraction ->
                identity?.let { (deliveryId, localId) ->
                    onProgress?.invoke(deliveryId, localId, fraction)
                }
            },
        )
        val request = Request.Builder()
            .url(url)
            .header("Content-Type", contentType)
            .put(requestBody)
            .build()

        // Network on Dispatchers.IO; execute() is synchronous here so the
        // body streams during this call.
        val status = withContext(Dispatchers.IO) {
            try {
                // use closes the response; only its status code is kept.
                client.newCall(request).execute().use { it.code }
            } catch (e: IOException) {
                // Connection and stream failures become Transport, with a fixed text when the
                // exception has no message.
                throw FileUploadError.Transport(e.message ?: "connection failed")
            }
        }

        when {
            status in 200..299 -> Unit
            // A 403 counts as an expired upload URL; any other status outside 200..299 becomes
            // Rejected with that code.
            status == 403 -> throw FileUploadError.ExpiredURL
            else -> throw FileUploadError.Rejected(status)
        }
    }

    private class ProgressRequestBody(
        private val file: File,
        private val mediaType: MediaType?,
        private val onFraction: (Double) -> Unit,
    ) : RequestBody() {

        override fun contentType(): MediaType? = mediaType
        /**
         * A known length lets OkHttp send a Content-Length header instead of a chunked body.
         */
        override fun contentLength(): Long = file.length()

        override fun writeTo(sink: BufferedSink) {
            val total = file.length()
            val buffer = Buffer()
            file.source().use { source ->
                var written = 0L
                while (true) {
                    val read = source.read(buffer, SEGMENT_SIZE)
                    if (read == -1L) break
                    sink.write(buffer, read)
                    written += read
                    // An empty file never reports progress, which avoids a 0/0 fraction. A
                    // 20,000-byte file read as 8,192, 8,192 and 3,616 bytes reports 0.4096, 0.8192
                    // and 1.0, and minOf caps the value at 1.0 if the file grows during the write.
                    if (total > 0) {
                        onFraction(minOf(1.0, written.toDouble() / total.toDouble()))
                    }
                }
            }
        }

        private companion object {
            const val SEGMENT_SIZE = 8_192L
        }
    }

    companion object {
        /** taskDescription is "deliveryId|localId". */
        internal fun parseTaskDescription(description: String?): Pair<UUID, String>? {
            // limit = 2 splits at the first "|" only, so "id|a|b" gives localId "a|b". Null input,
            // no "|" or a first part that is not a UUID all return null.
            val parts = description?.split("|", limit = 2) ?: return null
            if (parts.size != 2) return null
            val id = runCatching { UUID.fromString(parts[0]) }.getOrNull() ?: return null
            return id to parts[1]
        }
    }
}
