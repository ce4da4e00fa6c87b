/*
 * Turns a scanned QR string into a project reference. A ten-character lowercase id is accepted
 * directly. Otherwise the text must parse as a URI on an allowlisted host whose first path segment
 * is a valid, non-reserved ref. Feed hosts mark the result as a feed link, and an optional k query
 * parameter supplies an access token.
 */
package app.creator.luups.scan

import java.net.URI
import java.net.URLDecoder
import java.util.Locale

/**
 * Parser for a scanned QR payload: either a bare uniqueId or an upload/feed URL on an
 * allowlisted host.
 */
object QRPayloadParser {
    internal val hosts = setOf("send.dropzone.example", "feed.dropzone.example", "www.send.dropzone.example", "www.feed.dropzone.example")
    private val reservedPaths = listOf("thanks", "assets", "static")
    const val REF_PATTERN = "^[a-z0-9-]{3,32}$"
    const val UNIQUE_ID_PATTERN = "^[a-z0-9]{10}$"
    const val TOKEN_PATTERN = "^[A-Za-z0-9]{8,64}$"

    private val refRegex = Regex(REF_PATTERN)
    private val uniqueIdRegex = Regex(UNIQUE_ID_PATTERN)
    private val tokenRegex = Regex(TOKEN_PATTERN)

    data class ScanResult(
        val projectRef: String,
        val feedAccessToken: String? = null,
        val isFeedLink: Boolean = false,
    )

    fun parse(payload: String): ScanResult? {
        val raw = payload.trim()
        if (raw.isEmpty()) return null
        val lower = raw.lowercase(Locale.ROOT)
        // Checked before URI parsing, so an id typed in upper case, such as ABC123XYZ0, is
        // returned lowercased.
        if (uniqueIdRegex.matches(lower)) return ScanResult(projectRef = lower)

        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        val host = uri.host?.lowercase(Locale.ROOT) ?: return null
        if (!hosts.contains(host)) return null

        val path = uri.path ?: ""
        val segments = path.split("/").filter { it.isNotEmpty() }
        val first = segments.firstOrNull()?.lowercase(Locale.ROOT) ?: return null

        // Only the first segment counts: /myproj/extra still yields myproj, while /thanks is
        // rejected.
        if (refRegex.matches(first) && !reservedPaths.contains(first)) {
            val isFeed = host.contains("feed.")
            val token = queryParameter(uri.rawQuery, "k")
            // A token failing the pattern becomes null rather than rejecting the scan, and an
            // empty k= value also becomes null.
            return ScanResult(first, token.takeIf { it == null || tokenRegex.matches(it) }, isFeed)
        }
        return null
    }

    private fun queryParameter(rawQuery: String?, name: String): String? {
        if (rawQuery.isNullOrEmpty()) return null
        for (pair in rawQuery.split("&")) {
            val eq = pair.indexOf('=')
            val key = if (eq >= 0) pair.substring(0, eq) else pair
            if (decode(key) == name) {
                return if (eq >= 0) decode(pair.substring(eq + 1)) else ""
            }
        }
        return null
    }

    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
}
