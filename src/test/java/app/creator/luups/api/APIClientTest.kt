/*
 * APIClient against the API stub: a project fetch decodes the stub's answer, and each failure
 * path maps to its APIError case (closed port -> Network, error JSON -> Server with the stub's
 * code and message, a 2xx body of the wrong shape -> Decoding). Plain JUnit: no Android needed.
 */
package app.creator.luups.api

import app.creator.luups.models.APIError
import app.creator.luups.testing.ApiStub
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test

class APIClientTest {
    private val seed = """{"customers": [{"id": "c1", "name": "Acme"}],
        "projects": [{"unique_id": "acme000001", "slug": "acme-day", "customer": "c1", "title": "Acme Day",
                      "settings": {"max_files": 7, "tags": ["Stage"]},
                      "feed": {"mode": "open", "gate": "password", "password": "pw"}}]}"""

    private val client get() = APIClient(ApiStub.baseUrl, appVersionName = "android/test")

    @Before
    fun resetStub() = ApiStub.reset(seed)

    /** Runs [block] and returns the APIError it throws. */
    private fun errorOf(block: suspend () -> Unit): APIError = runBlocking {
        try {
            block(); fail("no error thrown"); error("unreachable")
        } catch (e: APIError) {
            e
        }
    }

    @Test
    fun projectFetchDecodesTheStubsProject() = runBlocking {
        val info = client.project("ACME-DAY")
        assertEquals("acme000001", info.project.uniqueId)
        assertEquals("Acme Day", info.project.title)
        assertEquals("Acme", info.customer.name)
        assertEquals(7, info.settings.maxFiles)
        assertEquals(listOf("Stage"), info.settings.tags)
    }

    @Test
    fun wrongPasswordIsServerErrorWithTheStubsMessage() {
        assertEquals(APIError.Server("invalid_password", "Wrong password.", 403), errorOf { client.feedAuth("acme-day", "nope") })
    }

    @Test
    fun nonJsonErrorBodyKeepsTheHttpStatus() {
        ApiStub.fail("GET", "/v1/projects/", 502, body = "<html>Bad gateway</html>")
        val error = errorOf { client.project("acme-day") } as APIError.Server
        assertEquals("http_502" to 502, error.code to error.status)
        assertTrue(error.isRetryable)
    }

    @Test
    fun closedPortIsNetworkError() {
        val port = ServerSocket(0).use { it.localPort }
        val error = errorOf { APIClient("http://127.0.0.1:$port", appVersionName = "android/test").project("acme-day") }
        assertTrue(error is APIError.Network)
    }

    @Test
    fun undecodableSuccessBodyIsDecodingError() {
        ApiStub.fail("GET", "/v1/projects/", 200, body = """{"is_accepting": "maybe"}""")
        assertTrue(errorOf { client.project("acme-day") } is APIError.Decoding)
    }
}
