/*
 * The upload form through MainActivity against the API stub: two images handed back as the system
 * photo picker's result, the phone typed, a tag and the terms accepted, Send -> the stub holds both
 * files' bytes and the form fields, the progress modal shows, then the receipt. Offline, Queue
 * shows a notice, OK returns to the project, and the one queued delivery goes out once back online.
 * And Send stays off without the terms or without media, and leaving with media can be declined.
 */
package app.creator.luups

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import java.io.File
import java.security.MessageDigest
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UploadFormTest : LuupsAppTest() {
    override val seed = """{"customers": [{"id": "c_alp", "name": "Alpine",
        "terms": {"text": "Only photos you took.", "version": "1", "updated": "2024-03-01"}}],
      "projects": [{"unique_id": "alpsummit1", "slug": "summit", "customer": "c_alp", "title": "Summit",
        "settings": {"form_title": "Photos for Summit", "require_name": true, "require_email": true,
                     "require_phone": true, "tags": ["Ridge", "Hut"]}}]}"""

    /** Two picked images: a file: URI each, with distinct bytes. */
    private val images by lazy {
        listOf("ridge.png" to ByteArray(3000) { it.toByte() }, "hut.jpg" to ByteArray(5000) { (it * 7).toByte() })
            .map { (name, bytes) -> Uri.fromFile(File(context.cacheDir, name).apply { writeBytes(bytes) }) to bytes }
    }

    /** Signs in, saves the project, opens it from the list and its form from "Send photos & videos"; types the phone. */
    private fun openForm(): ActivityScenario<MainActivity> {
        signIn()
        onModel { addProject(QRPayloadParser.ScanResult("alpsummit1")); refreshProject("alpsummit1") }
        val scenario = launch()
        waitForText("Photos for Summit")
        compose.onAllNodesWithText("Photos for Summit")[0].performClick()
        waitForText("Send photos & videos")
        compose.onNodeWithText("Send photos & videos").performScrollTo().performClick()
        waitForText("Choose photos or videos")
        compose.onAllNodes(hasSetTextAction())[0].performScrollTo().performTextInput("5551234")
        return scenario
    }

    /** Taps the media prompt and answers the photo picker it opened with [images], as the system picker would. */
    private fun pickImages(scenario: ActivityScenario<MainActivity>) {
        compose.onNodeWithText("Choose photos or videos").performScrollTo().performClick()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            val request = shadow.nextStartedActivityForResult
            val clip = ClipData.newRawUri(null, images[0].first).apply { addItem(ClipData.Item(images[1].first)) }
            shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
        }
        waitForText("hut.jpg")
    }

    /** Opens the terms sheet from the consent row and agrees. */
    private fun acceptTerms() {
        compose.onNodeWithText("submission terms", substring = true).performScrollTo().performClick()
        waitForText("I agree")
        compose.onNodeWithText("I agree").performClick()
        compose.waitForIdle()
    }

    @Test
    fun sendsPickedImagesWithTheFormThenShowsProgressAndReceipt() {
        val scenario = openForm()
        pickImages(scenario)
        compose.onNode(hasSetTextAction() and hasText("Description")).performScrollTo().performTextInput("From the ridge")
        compose.onNodeWithText("Ridge").performScrollTo().performClick()
        acceptTerms()

        compose.onNodeWithText("Send").performClick()
        compose.waitUntil(10_000) {
            listOf("Preparing upload", "Uploading", "Finishing").any {
                compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()
            }
        }
        waitForText("Your files have been uploaded successfully.", 30_000)

        val state = ApiStub.state()
        val delivery = state["deliveries"]!!.jsonObject.values.single().jsonObject
        val form = delivery["form"]!!.jsonObject
        assertEquals("Ada Lovelace", form["sender_name"]!!.jsonPrimitive.content)
        assertEquals("ada@example.com", form["sender_email"]!!.jsonPrimitive.content)
        assertTrue(form["sender_phone"]!!.jsonPrimitive.content.endsWith("5551234"))
        assertEquals("From the ridge", form["message"]!!.jsonPrimitive.content)
        assertEquals(listOf("Ridge"), form["tags"]!!.jsonArray.map { it.jsonPrimitive.content })
        assertEquals("complete", delivery["status"]!!.jsonPrimitive.content)
        val blobs = state["blobs"]!!.jsonObject
        val sent = delivery["files"]!!.jsonArray
            .map { blobs[it.jsonObject["file_id"]!!.jsonPrimitive.content]!!.jsonObject["sha256"]!!.jsonPrimitive.content }
        val picked = images.map { (_, bytes) ->
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        }
        assertEquals(picked, sent)
    }

    @Test
    fun queuedOfflineShowsTheNoticeLeavesForTheProjectAndSendsOnceBackOnline() {
        val scenario = openForm()
        // Offline, the first attempt fails (the stub answers 503 for the lost link).
        network(false)
        ApiStub.fail("POST", "/v1/deliveries", 503)
        pickImages(scenario)
        acceptTerms()
        compose.onNodeWithText("Queue").performClick()
        waitForText("will send automatically once you're back online")
        compose.onNodeWithText("OK").performClick()
        waitForText("Waiting to retry")   // the project's pending line
        compose.onNodeWithText("Send photos & videos").assertExists()
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        compose.onNodeWithText("Activity").performClick()
        waitForText("Waiting for a connection — sends automatically")
        assertEquals(1, compose.onAllNodesWithText("PENDING").fetchSemanticsNodes().size)
        assertEquals(1, model.queue.size)

        // By the time the connection returns the 30 s retry backoff has run out.
        onModel { queueStore.save(queueStore.all().single().copy(nextRetryAt = null)) }
        network(true)
        until { model.queue.single().isFinished }
        val delivery = ApiStub.state()["deliveries"]!!.jsonObject.values.single().jsonObject
        assertEquals("complete", delivery["status"]!!.jsonPrimitive.content)
    }

    @Test
    fun sendStaysOffWithoutTermsOrWithoutMediaAndLeavingWithMediaCanBeDeclined() {
        val scenario = openForm()
        pickImages(scenario)
        // Back with media asks first; dismissing the prompt keeps the form and its media.
        scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        waitForText("Leave the form?")
        scenario.onActivity { ShadowDialog.getLatestDialog().onBackPressed() }
        until { compose.onAllNodesWithText("Leave the form?").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("hut.jpg").assertExists()
        compose.onNodeWithText("Send").assertIsNotEnabled().performClick()   // media, no terms
        acceptTerms()
        compose.onNodeWithText("Send").assertIsEnabled()
        compose.onNodeWithText("MEDIA").performScrollTo()
        repeat(2) { compose.onAllNodesWithContentDescription("Remove")[0].performClick() }
        compose.onNodeWithText("Send").assertIsNotEnabled().performClick()   // terms, no media
        compose.onNodeWithText("Choose photos or videos").assertExists()
        assertTrue(ApiStub.state()["deliveries"]!!.jsonObject.isEmpty())
    }
}
