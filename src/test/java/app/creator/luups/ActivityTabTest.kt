/*
 * The Activity tab through MainActivity against the API stub: a sent and a failed (413) delivery
 * in their sections, Retry sending the failed one, a sent row's receipt, Delete and Clear sent;
 * UploadWorker runs under WorkManager; then a delivery sent while offline waits under Pending and
 * goes out when the connection returns.
 */
package app.creator.luups

import android.content.Context
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.creator.luups.queue.FormFields
import app.creator.luups.queue.PendingDelivery
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ActivityTabTest : LuupsAppTest() {
    override val seed = """{"projects": [{"unique_id": "queue00001", "title": "Queue"}]}"""

    /** Sends one small photo to the project the way the upload form does. */
    private fun send(name: String) {
        val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(256) { it.toByte() }) }
        onModel { submit("queue00001", FormFields(senderName = "Ada"), listOf(PickedMedia(Uri.fromFile(file), name, false))) }
        // The sheet the app shows for a delivery that has just gone out.
        if (model.lastCompletedReceipt != null) closeReceipt()
    }

    /** The system reports the network lost or back, as Connectivity listens for it. */
    private fun network(online: Boolean) {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        setNetwork(online)
        shadowOf(manager).networkCallbacks.forEach {
            if (online) it.onAvailable(manager.activeNetwork!!) else it.onLost(manager.activeNetwork!!)
        }
        compose.waitForIdle()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun closeReceipt() {
        until { shown("Receipt") }
        compose.onNodeWithText("Done").performClick()
        until { !shown("Receipt") }
    }

    /** Lets the app's main-thread work (replies from the stub, state changes) run until [done] holds. */
    private fun until(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(10)
        }
    }

    @Test
    fun pendingAndSentRowsRetryReceiptDeleteClearAndOfflineSend() {
        signIn()
        launch()
        compose.onNodeWithText("Activity").performClick()
        send("one.jpg")
        // WorkManager's UploadWorker runs as well and, with nothing left to send, succeeds.
        val work = WorkManager.getInstance(context)
        until { work.getWorkInfosForUniqueWork("app.creator.luups.upload-queue").get().any { it.state == WorkInfo.State.SUCCEEDED } }
        ApiStub.fail("PUT", "/uploads/", 413)
        send("two.jpg")
        until { shown("Storage rejected the file (HTTP 413).") && shown("PENDING") && shown("SENT") }

        compose.onNodeWithContentDescription("Retry now").performClick()
        until { model.queue.all { it.isFinished } && !shown("PENDING") }
        if (model.lastCompletedReceipt != null) closeReceipt()

        compose.onAllNodesWithText("Sent")[0].performClick()
        closeReceipt()

        compose.onAllNodesWithContentDescription("Delete")[0].performClick()
        until { model.queue.size == 1 }
        compose.onNodeWithText("Clear sent").performClick()
        until { model.queue.isEmpty() && !shown("SENT") }

        // Offline: the attempt fails (the stub answers 503 for the lost link) and the row waits.
        network(false)
        ApiStub.fail("POST", "/v1/deliveries", 503)
        send("three.jpg")
        until { shown("Waiting for a connection — sends automatically") && shown("PENDING") }
        assertFalse(model.queue.single().isFinished)
        // By the time the connection returns the 30 s retry backoff has run out.
        onModel { queueStore.save(queueStore.all().single().copy(nextRetryAt = null)) }
        network(true)
        until { model.queue.singleOrNull()?.state == PendingDelivery.State.Done && shown("SENT") }
        val delivery = ApiStub.state()["deliveries"]!!.jsonObject.values.last().jsonObject
        assertEquals("complete", delivery["status"]!!.jsonPrimitive.content)
    }
}
