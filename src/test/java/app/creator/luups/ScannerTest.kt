/*
 * Adding a project by scanning its QR code, through MainActivity against the API stub. The camera
 * is a device, so the scan result is handed back to the activity as the scanner screen would.
 */
package app.creator.luups

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import app.creator.luups.testing.LuupsAppTest
import com.google.zxing.client.android.Intents
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ScannerTest : LuupsAppTest() {
    override val seed: String get() = ProjectsTest.SEED

    /** Answers the scan the app started with [contents], as the camera screen does. */
    private fun scan(app: ActivityScenario<MainActivity>, contents: String) {
        compose.waitForIdle()
        app.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, contents))
        }
        compose.waitForIdle()
    }

    @Test
    fun scannedUploadLinkOpensTheProjectAndAForeignCodeIsRefused() {
        signIn()
        val app = launch()
        compose.onNodeWithText("Scan QR code").performClick()
        scan(app, "https://example.com/alpine-summit")
        waitForText("not a Luups project code")
        assertTrue(model.projects.isEmpty())

        compose.onNodeWithText("Scan again").performClick()
        scan(app, "https://send.dropzone.example/alpine-summit")
        waitForText("Send photos & videos")
        waitForText("Summit")
        assertEquals(listOf("alpine-summit"), model.projects.map { it.ref })
    }

    @Test
    fun scannedFeedLinkStoresItsTokenAndOpensTheFeed() {
        signIn()
        val app = launch()
        compose.onNodeWithText("Scan QR code").performClick()
        scan(app, "https://feed.dropzone.example/baltic-sea?k=Tok3nAbc")
        assertEquals("Tok3nAbc", model.project("baltic-sea")?.feedAccessToken)
        assertEquals("Tok3nAbc", onModel { feedAccess.accessToken("baltic-sea") })
        // The link-gated feed opens with the stored token.
        waitForText("Waves at noon")
    }
}
