/*
 * The project's Downloads sheet through MainActivity against the API stub: only the files the
 * feed marks downloadable are listed with name and size, the selected ones are saved to the public
 * Downloads folder with the stub's bytes, and a file the stub fails to serve is reported while the
 * others still save. The device's media provider is stood in for by FakeMediaStore.
 */
package app.creator.luups

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class DownloadsTest : LuupsAppTest() {
    override val seed = """{"customers": [{"id": "c1", "name": "Harbour Co"}],
      "projects": [{"unique_id": "harbour001", "slug": "harbour", "customer": "c1", "title": "Harbour",
        "feed": {"mode": "open", "downloads": "selected"},
        "posts": [{"id": "d_1", "author": "Ana", "media": [
          {"file_id": "f_0", "name": "hidden.png"},
          {"file_id": "f_1", "name": "one.png", "downloadable": true},
          {"file_id": "f_2", "name": "two.png", "downloadable": true},
          {"file_id": "f_3", "name": "three.png", "downloadable": true}]}]}]}"""

    /** Stands in for the device's media provider: a row is a file in the public folder it names. */
    class FakeMediaStore : ContentProvider() {
        private var rows = 0L
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            val dir = Environment.getExternalStoragePublicDirectory(values!!.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
            val file = File(dir.apply { mkdirs() }, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
            return ContentUris.withAppendedId(uri, ++rows).also { row ->
                shadowOf(context!!.contentResolver).registerOutputStreamSupplier(row) { FileOutputStream(file) }
            }
        }
        override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, where: String?, args: Array<out String>?) = 0
        override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
    }

    @Before
    fun mediaStore() {
        Robolectric.setupContentProvider(FakeMediaStore::class.java, MediaStore.AUTHORITY)
    }

    private fun blob(id: String) = ApiStub.state()["blobs"]!!.jsonObject[id]!!.jsonObject
    private fun saved(name: String) = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name)
    private fun sha256(file: File) = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    @Test
    fun savesSelectedFilesToDownloadsAndReportsOneThatFails() {
        signIn()
        onModel { refreshProject(addProject(QRPayloadParser.ScanResult("harbour001")).ref) }
        launch()
        waitForText("Harbour")
        compose.onNodeWithText("Harbour").performClick()
        waitForText("Downloads")
        compose.onNodeWithText("Downloads").performClick()
        waitForText("one.png")
        waitForText("Image · ${blob("f_1")["size"]!!.jsonPrimitive.content} bytes")
        // hidden.png comes first in the feed, so it would be the first row.
        compose.onNodeWithText("hidden.png").assertDoesNotExist()

        compose.onNodeWithText("one.png").performClick()
        compose.onNodeWithText("two.png").performClick()
        compose.onNodeWithText("Save 2 files").performClick()
        waitForText("Saved 2 files to Downloads")
        for ((name, id) in listOf("one.png" to "f_1", "two.png" to "f_2")) {
            assertEquals(blob(id)["sha256"]!!.jsonPrimitive.content, sha256(saved(name)))
        }

        // The stub now fails three.png; two.png is saved again beside the error.
        saved("two.png").delete()
        ApiStub.fail("GET", "/media/f_3", 500, times = 50)
        compose.onNodeWithText("one.png").performClick()
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasText("three.png"))
        compose.onNodeWithText("three.png").performClick()
        compose.onNodeWithText("Save 2 files").performClick()
        waitForText("Couldn't save three.png")
        waitForText("Saved 1 of 2 files to Downloads")
        assertEquals(blob("f_2")["sha256"]!!.jsonPrimitive.content, sha256(saved("two.png")))
    }
}
