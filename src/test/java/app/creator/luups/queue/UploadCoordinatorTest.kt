/*
 * The upload coordinator's branches against the API stub, with a real queue store in a temporary
 * folder, the real HTTP uploader and a clock the test moves: an expired upload URL, a permanent
 * and a retryable failure, a delivery deleted mid-flight and a finalize that confirms nothing.
 */
package app.creator.luups.queue

import app.creator.luups.api.APIClient
import app.creator.luups.testing.ApiStub
import java.io.File
import java.time.Duration
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class UploadCoordinatorTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var store: QueueStore
    private var clock: Instant = Instant.now()
    private val http = OkHttpFileUploader()

    @Before
    fun setUp() {
        ApiStub.reset("""{"projects": [{"unique_id": "queue00001", "title": "Queue"}]}""")
        store = QueueStore(tmp.root)
    }

    private fun coordinator(uploader: FileUploader = http) =
        UploadCoordinator(store, APIClient(ApiStub.baseUrl, "test"), uploader, now = { clock })

    /** Queues a delivery of two small "photos" without starting it. */
    private fun enqueue(coordinator: UploadCoordinator): UUID = runBlocking {
        val id = UUID.randomUUID()
        val files = listOf("a", "bb").mapIndexed { i, body ->
            MediaImporter.importStream(body.byteInputStream(), "photo$i.jpg", id, i, store.mediaDirectory)
        }
        coordinator.enqueue(PendingDelivery(id, "queue00001", FormFields(senderName = "Ada"), files = files), drain = false)
        id
    }

    private fun UploadCoordinator.pass(id: UUID): PendingDelivery? = runBlocking { kick(); store.get(id) }

    private fun uploadedBlobs() = ApiStub.state()["blobs"]!!.jsonObject.size

    private fun stubDeliveryStatus() =
        ApiStub.state()["deliveries"]!!.jsonObject.values.single().jsonObject["status"]!!.jsonPrimitive.content

    @Test
    fun expiredUploadUrlIsRefreshedAndRetried() {
        ApiStub.fail("PUT", "/uploads/", 403)
        val coordinator = coordinator()
        val id = enqueue(coordinator)
        val done = coordinator.pass(id)!!
        assertEquals(PendingDelivery.State.Done, done.state)
        assertTrue(done.completedAt != null && done.files.all { it.uploaded })
        assertEquals(2, uploadedBlobs())
        assertEquals("complete", stubDeliveryStatus())
        assertFalse(File(store.mediaDirectory, id.toString()).exists())
    }

    @Test
    fun permanentFailureKeepsMessageAndRetrySendsIt() {
        ApiStub.fail("PUT", "/uploads/", 413)
        val coordinator = coordinator()
        val id = enqueue(coordinator)
        assertEquals(
            PendingDelivery.State.Failed("put_rejected", "Storage rejected the file (HTTP 413)."),
            coordinator.pass(id)!!.state,
        )
        // Failed stays put on later passes; Retry clears it and the remote delivery is reused.
        assertTrue(coordinator.pass(id)!!.state is PendingDelivery.State.Failed)
        runBlocking { coordinator.retryNow(id) }
        assertEquals(PendingDelivery.State.Done, runBlocking { store.get(id) }!!.state)
        assertEquals("complete", stubDeliveryStatus())
    }

    @Test
    fun retryableFailureWaitsOutItsBackoff() {
        ApiStub.fail("POST", "/v1/deliveries", 503)
        val coordinator = coordinator()
        val id = enqueue(coordinator)
        val waiting = coordinator.pass(id)!!
        assertEquals(PendingDelivery.State.Queued, waiting.state)
        assertEquals(1, waiting.attempts)
        assertEquals("Injected failure (503).", waiting.lastError)
        assertTrue(waiting.nextRetryAt!!.isAfter(clock))
        // Within the backoff a pass leaves it alone; after it, the delivery goes out.
        assertEquals(1, coordinator.pass(id)!!.attempts)
        assertTrue(ApiStub.state()["deliveries"]!!.jsonObject.isEmpty())
        clock += Duration.ofMinutes(1)
        assertEquals(PendingDelivery.State.Done, coordinator.pass(id)!!.state)
    }

    @Test
    fun deliveryDeletedMidFlightIsDroppedSilently() {
        // The user deletes the row just as its first file has gone up.
        val deleting = object : FileUploader {
            override suspend fun upload(file: File, url: String, contentType: String, taskDescription: String) {
                http.upload(file, url, contentType, taskDescription)
                store.delete(UUID.fromString(taskDescription.substringBefore("|")))
            }
        }
        val coordinator = coordinator(deleting)
        val id = enqueue(coordinator)
        assertNull(coordinator.pass(id))
        assertTrue(runBlocking { store.all() }.isEmpty())
        assertEquals(1, uploadedBlobs())
        assertEquals("open", stubDeliveryStatus())
    }

    @Test
    fun finalizeThatConfirmsNothingFailsAndMissingFilesAreSentAgain() {
        ApiStub.fail("POST", "/finalize", 200, body = """{"complete": false, "file_count": 0, "rejected": []}""")
        val coordinator = coordinator()
        val first = enqueue(coordinator)
        assertEquals(PendingDelivery.State.Failed("network", "Unexpected server response."), coordinator.pass(first)!!.state)
        runBlocking { coordinator.delete(first) }

        // upload_incomplete: every file is marked for upload again and goes out on the next pass.
        ApiStub.reset("""{"projects": [{"unique_id": "queue00001", "title": "Queue"}]}""")
        ApiStub.fail("POST", "/finalize", 409, body = """{"error": "upload_incomplete", "message": "Missing.", "status": 409}""")
        val second = enqueue(coordinator)
        val reset = coordinator.pass(second)!!
        assertEquals(PendingDelivery.State.Queued, reset.state)
        assertTrue(reset.files.none { it.uploaded || it.uploadURL != null })
        clock += Duration.ofMinutes(1)
        assertEquals(PendingDelivery.State.Done, coordinator.pass(second)!!.state)
    }
}
