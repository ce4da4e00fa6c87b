/*
 * Sends one request asynchronously and suspends until its raw body bytes and HTTP status code
 * arrive. A network failure or an error while reading the body resumes the caller with that
 * exception instead.
 */
package app.creator.luups.api

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * Default transport backed by [OkHttpClient]. Uses `suspendCancellableCoroutine`
 * to bridge the callback API to a coroutine, propagating cancellation to the
 * underlying `Call`.
 */
class OkHttpTransport(
    private val client: OkHttpClient = OkHttpClient(),
) : HTTPTransport {

    override suspend fun send(request: Request): Pair<ByteArray, Int> =
        suspendCancellableCoroutine { continuation ->
            val call = client.newCall(request)
            // Registered before enqueue, so cancelling the coroutine at any point also cancels the
            // in-flight call.
            continuation.invokeOnCancellation { call.cancel() }

            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    continuation.resumeWithException(e)
                }

                override fun onResponse(call: Call, response: Response) {
                    val result: Pair<ByteArray, Int> = try {
                        // use closes the response even if reading throws, and a missing body
                        // yields an empty array.
                        response.use { resp ->
                            val bytes = resp.body?.bytes() ?: ByteArray(0)
                            bytes to resp.code
                        }
                    } catch (e: Exception) {
                        continuation.resumeWithException(e)
                        // Returning here stops the continuation from being resumed a second time
                        // below.
                        return
                    }
                    continuation.resume(result)
                }
            })
        }
}
