/*
 * The Activity tab through MainActivity against the API stub: a sent and a failed (413) delivery
 * in their sections, Retry sending the failed one, a sent row's receipt, Delete and Clear sent;
 * UploadWorker runs under WorkManager. (A delivery queued offline: UploadFormTest.)
 */
package app.creator.luups

import android.net.Uri
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.work.WorkInfo
import androidx.work.WorkManager
import app.creator.luups.queue.FormFields
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import java.io.File
import org.junit.Test

class ActivityTabTest : LuupsAppTest() {
    override val seed = """{"projects": [{"unique_id": "queue00001", "title": "Queue"}]}"""

    /** Sends one small photo to the project the way the upload form does. */
    private fun send(name: String) {
        val file = File(context.cacheDir, name).apply { writeBytes(ByteArray(256) { it.toByte() }) }
        onModel { submit("queue00001", FormFields(senderName = "Ada"), listOf(PickedMedia(Uri.fromFile(file), name, false))) }
        // The sheet the app shows for a delivery that has just gone out.
        if (model.lastCompletedReceipt != null) closeReceipt()
    }

    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun closeReceipt() {
        until { shown("Receipt") }
        compose.onNodeWithText("Done").performClick()
        until { !shown("Receipt") }
    }

    @Test
    fun pendingAndSentRowsRetryReceiptDeleteAndClear() {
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
    }
}
