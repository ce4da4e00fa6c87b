/*
 * The app's client for the project API: one suspend call per endpoint, each building a request
 * under the base URL, sending it through an HTTPTransport and decoding the reply with LuupsJson.
 * Failures surface as APIError: a connection failure is Network, a 2xx body that does not decode
 * is Decoding, and any other status is Server with the code and message of the error body.
 */
package app.creator.luups.api

import app.creator.luups.models.APIError
import app.creator.luups.models.CommentsPage
import app.creator.luups.models.ConsentsResponse
import app.creator.luups.models.CreateDeliveryRequest
import app.creator.luups.models.CreateDeliveryResponse
import app.creator.luups.models.FeedAuthResponse
import app.creator.luups.models.FeedPage
import app.creator.luups.models.FeedUserConsent
import app.creator.luups.models.FeedUserProfile
import app.creator.luups.models.FinalizeResponse
import app.creator.luups.models.LikeResponse
import app.creator.luups.models.LuupsJson
import app.creator.luups.models.MyFeedMediaResponse
import app.creator.luups.models.MyFeedsResponse
import app.creator.luups.models.OTPVerifyResponse
import app.creator.luups.models.PostCommentResponse
import app.creator.luups.models.ProjectInfo
import app.creator.luups.models.RefreshURLsResponse
import app.creator.luups.models.ServerErrorBody
import app.creator.luups.queue.DeliveryAPI
import java.io.IOException
import kotlinx.serialization.encodeToString
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Calls the API at [baseUrl]. Every request carries [appVersionName] in `X-App-Version`; the
 * bearer (`Authorization: Bearer`), feed access token (`X-Feed-Access-Token`) and visitor id
 * (`X-Visitor-Id`) go along when the caller hands them in.
 */
class APIClient(
    private val baseUrl: String,
    private val appVersionName: String,
    private val transport: HTTPTransport = OkHttpTransport(),
) : DeliveryAPI {

    /** Credentials one request sends as headers; null ones are left out. */
    private class Auth(val bearer: String? = null, val accessToken: String? = null, val visitorId: String? = null)

    /** Project metadata for a typed or scanned [ref]. */
    suspend fun project(ref: String): ProjectInfo = get(url("v1", "projects", ref))

    /** Asks the server to e-mail a one-time code; true when it says it was sent. */
    suspend fun requestLoginCode(email: String): Boolean =
        post<EmailBody, SentResponse>(url("v1", "auth", "code"), EmailBody(email)).sent == true

    /** Trades the e-mailed [code] for a bearer token. */
    suspend fun verifyLoginCode(email: String, code: String): OTPVerifyResponse =
        post(url("v1", "auth", "verify"), VerifyBody(email, code))

    suspend fun feedUserProfile(bearer: String): FeedUserProfile = get(url("v1", "me", "profile"), Auth(bearer))

    /** Saves the given profile fields (null ones unchanged) and returns the stored profile. */
    suspend fun updateFeedUserProfile(
        name: String?, phone: String?, avatarBase64: String?, bearer: String,
    ): FeedUserProfile = send("PUT", url("v1", "me", "profile"), LuupsJson.encodeToString(ProfileUpdateBody(name, phone, avatarBase64)), Auth(bearer))

    suspend fun myFeeds(bearer: String): MyFeedsResponse = get(url("v1", "me", "feeds"), Auth(bearer))

    suspend fun myFeedMedia(slug: String, bearer: String): MyFeedMediaResponse =
        get(url("v1", "me", "feeds", slug, "media"), Auth(bearer))

    suspend fun consents(bearer: String): ConsentsResponse = get(url("v1", "me", "consents"), Auth(bearer))

    suspend fun recordConsent(customerId: String, bearer: String): FeedUserConsent =
        post(url("v1", "me", "consents"), ConsentBody(customerId), Auth(bearer))

    suspend fun revokeConsent(customerId: String, bearer: String) {
        post<ConsentBody, OkResponse>(url("v1", "me", "consents", "revoke"), ConsentBody(customerId), Auth(bearer))
    }

    /** Sends a feedback [message] with the sender's [email]. */
    suspend fun submitFeedback(message: String, email: String) {
        post<FeedbackBody, OkResponse>(url("v1", "feedback"), FeedbackBody(message, email))
    }

    /** One page of a project's feed; a null [cursor] asks for the first page. */
    suspend fun feed(
        ref: String, accessToken: String?, visitorId: String, bearer: String?, cursor: Int?, sort: String,
    ): FeedPage = get(
        url("v1", "feeds", ref, query = mapOf("sort" to sort, "cursor" to cursor?.toString())),
        Auth(bearer, accessToken, visitorId),
    )

    /** Trades a feed password for an access token. */
    suspend fun feedAuth(ref: String, password: String): FeedAuthResponse =
        post(url("v1", "feeds", ref, "auth"), PasswordBody(password))

    /** Toggles this visitor's like on a target and returns the new state. */
    suspend fun like(
        ref: String, targetType: String, targetId: String, visitorId: String, accessToken: String?, bearer: String?,
    ): LikeResponse = post(
        url("v1", "feeds", ref, "likes"),
        LikeBody(targetType, targetId, visitorId, accessToken),
        Auth(bearer, accessToken, visitorId),
    )

    suspend fun comments(
        ref: String, targetType: String, targetId: String, visitorId: String,
        accessToken: String?, bearer: String?, cursor: Int?,
    ): CommentsPage = get(
        url("v1", "feeds", ref, "comments", query = mapOf(
            "target_type" to targetType, "target_id" to targetId, "cursor" to cursor?.toString(),
        )),
        Auth(bearer, accessToken, visitorId),
    )

    suspend fun comment(
        ref: String, targetType: String, targetId: String, name: String?, body: String, visitorId: String,
        accessToken: String?, bearer: String?,
    ): PostCommentResponse = post(
        url("v1", "feeds", ref, "comments"),
        CommentBody(targetType, targetId, name, body, visitorId, accessToken),
        Auth(bearer, accessToken, visitorId),
    )

    override suspend fun createDelivery(body: CreateDeliveryRequest): CreateDeliveryResponse =
        post(url("v1", "deliveries"), body)

    override suspend fun refreshUploadURLs(
        deliveryId: String, finalizeToken: String, fileIds: List<String>,
    ): RefreshURLsResponse =
        post(url("v1", "deliveries", deliveryId, "upload-urls"), RefreshURLsBody(deliveryId, finalizeToken, fileIds))

    override suspend fun finalize(
        deliveryId: String, finalizeToken: String, fileIds: List<String>,
    ): FinalizeResponse =
        post(url("v1", "deliveries", deliveryId, "finalize"), FinalizeBody(deliveryId, finalizeToken, fileIds))

    // ── Plumbing ───────────────────────────────────────────────────────────

    /** [baseUrl] plus each of [segments] (encoded), plus the non-null [query] values. */
    private fun url(vararg segments: String, query: Map<String, String?> = emptyMap()): HttpUrl {
        val builder = baseUrl.toHttpUrl().newBuilder()
        segments.forEach { builder.addPathSegment(it) }
        query.forEach { (key, value) -> if (value != null) builder.addQueryParameter(key, value) }
        return builder.build()
    }

    private suspend inline fun <reified T> get(url: HttpUrl, auth: Auth = Auth()): T = send("GET", url, null, auth)

    private suspend inline fun <reified B, reified T> post(url: HttpUrl, body: B, auth: Auth = Auth()): T =
        send("POST", url, LuupsJson.encodeToString(body), auth)

    private suspend inline fun <reified T> send(method: String, url: HttpUrl, json: String?, auth: Auth): T {
        val text = execute(method, url, json, auth).decodeToString()
        return try {
            LuupsJson.decodeFromString<T>(text)
        } catch (e: IllegalArgumentException) {
            // SerializationException is an IllegalArgumentException.
            throw APIError.Decoding(e.message ?: "undecodable response")
        }
    }

    /** Sends one request and returns the body of a 2xx reply; throws [APIError] otherwise. */
    private suspend fun execute(method: String, url: HttpUrl, json: String?, auth: Auth): ByteArray {
        val builder = Request.Builder().url(url)
            .header("Accept", "application/json")
            .header("X-App-Version", appVersionName)
            .method(method, json?.toRequestBody(JSON_TYPE))
        auth.bearer?.let { builder.header("Authorization", "Bearer $it") }
        auth.accessToken?.let { builder.header("X-Feed-Access-Token", it) }
        auth.visitorId?.let { builder.header("X-Visitor-Id", it) }
        val (bytes, status) = try {
            transport.send(builder.build())
        } catch (e: IOException) {
            throw APIError.Network(e.message ?: "connection failed")
        }
        if (status !in 200..299) {
            // For example a 403 with {"error":"invalid_password","message":"Wrong password."}
            // becomes Server("invalid_password", "Wrong password.", 403).
            val error = runCatching { LuupsJson.decodeFromString<ServerErrorBody>(bytes.decodeToString()) }.getOrNull()
            throw APIError.Server(error?.error ?: "http_$status", error?.message ?: "Server error ($status).", status)
        }
        return bytes
    }

    private companion object {
        val JSON_TYPE = "application/json; charset=utf-8".toMediaType()
    }
}
