/*
 * Starts the app as a fresh install in its host (Robolectric, through the manifest's
 * LuupsApplication and MainActivity) against the API stub, and checks that the sign-in screen
 * shows after the splash. It is also the README's start command: it prints the first screen's
 * text and saves a screenshot to target/screenshots/start.png.
 */
package app.creator.luups

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import app.creator.luups.testing.LuupsAppTest
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest : LuupsAppTest() {
    override val seed: String get() = File("stubs/demo-seed.json").readText()

    @Test
    fun freshInstallShowsSignIn() {
        val scenario = launch()
        waitForText("Sign in to get started")
        compose.mainClock.advanceTimeBy(2_000) // the splash fades out after 1.1 s
        compose.waitForIdle()
        assertTrue(context is LuupsApplication)

        val texts = compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("First screen:\n" + texts.joinToString("\n"))
        val shot = File("target/screenshots/start.png").apply { parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            shot.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Screenshot: ${shot.absolutePath}")
    }
}
