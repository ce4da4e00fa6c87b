package app.creator.luups.api

import okhttp3.Request

/**
 * Suspending send step that takes an OkHttp Request and returns a byte array paired with an
 * integer.
 */
interface HTTPTransport {
    suspend fun send(request: Request): Pair<ByteArray, Int>
}
