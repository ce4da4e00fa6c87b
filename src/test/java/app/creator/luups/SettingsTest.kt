/*
 * The Settings tab through MainActivity against the API stub: pending-upload bytes and clearing
 * sent submissions, the media cache switch and limit emptying Coil's disk cache, an accepted
 * customer's terms listed, kept when the stub refuses the revoke, then revoked on the stub, the
 * privacy and deletion links, resetting the visitor id, the manifest's version, and signing out
 * back to the sign-in screen.
 */
package app.creator.luups

import android.content.Intent
import android.text.format.Formatter
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import app.creator.luups.queue.FormFields
import app.creator.luups.queue.MediaKind
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.queue.PendingFile
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import java.io.RandomAccessFile
import java.time.Instant
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class SettingsTest : LuupsAppTest() {
    override val seed = """{"customers": [{"id": "c_alp", "name": "Alpine", "terms": {"text": "T", "version": "1"}}]}"""

    private fun delivery(state: PendingDelivery.State, size: Long) = PendingDelivery(
        projectRef = "alpsummit1", form = FormFields(), state = state,
        files = listOf(PendingFile("x/a.jpg", "a.jpg", size, "image/jpeg", MediaKind.IMAGE)),
        // Keeps the pending one out of the uploader for the test's length.
        nextRetryAt = Instant.now().plusSeconds(3600),
    )

    /** Puts a sparse entry of [bytes] into the app's media disk cache. */
    private fun fillCache(bytes: Long) {
        val editor = (context as LuupsApplication).mediaDiskCache.openEditor("k$bytes")!!
        RandomAccessFile(editor.data.toFile(), "rw").use { it.setLength(bytes) }
        editor.commit()
    }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    @Test
    fun settingsManageStorageCacheTermsPrivacyAndAccount() {
        signIn()
        onModel { recordConsent("c_alp") }
        val sent = delivery(PendingDelivery.State.Done, 9_000_000)
        val pending = delivery(PendingDelivery.State.Queued, 3_000_000)
        runBlocking { model.queueStore.save(sent); model.queueStore.save(pending) }
        val cache = (context as LuupsApplication).mediaDiskCache
        fillCache(60L shl 20)
        val scenario = launch()
        compose.onNodeWithText("Settings").performClick()

        waitForText(Formatter.formatFileSize(context, 3_000_000))
        click("Clear sent submissions")
        compose.waitUntil(10_000) { model.queue.none { it.isFinished } }
        assertEquals(listOf(pending.id), runBlocking { model.queueStore.all() }.map { it.id })

        // Switching the cache off empties it; back on, a 50 MB limit clears a 60 MB cache.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        compose.waitUntil(10_000) { cache.size == 0L }
        compose.onNode(isToggleable()).performClick()
        fillCache(60L shl 20)
        click("250 MB")
        compose.onNodeWithText("50 MB").performClick()
        compose.waitUntil(10_000) { cache.size == 0L }

        waitForText("Alpine")
        // The name is narrower than the swipe threshold, so the swipe runs on past its left edge.
        val revoke = { compose.onNodeWithText("Alpine").performScrollTo().performTouchInput { swipeLeft(endX = left - 300f) } }
        // A revoke the server refuses keeps the consent and its row, and says so.
        ApiStub.fail("POST", "/consents/revoke", 503)
        revoke()
        waitForText("Couldn't withdraw consent")
        until { runCatching { compose.onNodeWithText("Alpine").assertIsDisplayed() }.isSuccess }
        assertEquals(1, model.consents.size)
        revoke()
        compose.waitUntil(10_000) { model.consents.isEmpty() }
        assertEquals(0, ApiStub.state()["consents"]!!.jsonObject["ada@example.com"]!!.jsonObject.size)

        for ((row, url) in listOf("Privacy policy" to Config.PRIVACY_POLICY_URL, "Delete account" to Config.ACCOUNT_DELETION_URL)) {
            click(row)
            scenario.onActivity { activity ->
                val intent = shadowOf(activity).nextStartedActivity
                assertEquals(Intent.ACTION_VIEW, intent.action)
                assertEquals(url, intent.dataString)
            }
        }
        val visitor = model.visitorId
        click("Reset anonymous visitor ID")
        assertNotEquals(visitor, model.visitorId)

        compose.onNodeWithText("0.1.0").performScrollTo()   // the manifest's version
        click("Sign out")
        waitForText("Sign in to get started")
    }
}
