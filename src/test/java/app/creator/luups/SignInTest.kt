/*
 * Sign-in and profile setup through MainActivity against the API stub: a wrong one-time code is
 * refused with its message, the code the stub logged signs in, and the profile setup saves name,
 * phone and a picked photo to the stub before the four tabs show; the Me tab's header shows that
 * photo.
 */
package app.creator.luups

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import app.creator.luups.ui.components.PhoneCountry
import java.io.File
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SignInTest : LuupsAppTest() {
    private val email = "ada@example.com"

    @Test
    fun wrongCodeIsRefusedThenTheLoggedCodeSignsInAndSetupOpensTheTabs() {
        val scenario = launch()
        waitForText("Sign in to get started")
        compose.onNode(hasSetTextAction()).performTextInput(email)
        compose.onNodeWithText("Send code").performClick()
        waitForText("Enter your code")
        val code = ApiStub.lastCode(email)!!

        compose.onNode(hasSetTextAction()).performTextInput(if (code == "000000") "111111" else "000000")
        compose.onNodeWithText("Continue").performClick()
        waitForText("Wrong or expired code")

        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        compose.onNodeWithText("Continue").performClick()
        waitForText("Set up your profile")
        compose.onAllNodes(hasSetTextAction())[0].performTextInput("Ada Lovelace")
        compose.onAllNodes(hasSetTextAction())[1].performTextInput("7700 900123")
        // The photo picker hands back a 40 × 40 PNG.
        val photo = File(context.cacheDir, "me.png").apply {
            outputStream().use { Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        compose.onNodeWithContentDescription("Choose a profile photo").performClick()
        scenario.onActivity { activity ->
            val shadow = shadowOf(activity)
            shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))
        }
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Profile photo")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("Get started").performScrollTo().performClick()
        waitForText("Activity")

        val user = ApiStub.state()["users"]!!.jsonObject[email]!!.jsonObject
        assertEquals("Ada Lovelace", user["name"]!!.jsonPrimitive.content)
        assertTrue(user["phone"]!!.jsonPrimitive.content.endsWith(" 7700 900123"))
        assertTrue(user["avatar"]!!.jsonPrimitive.content.startsWith("avatar_"))
        assertEquals(email, model.feedUserEmail)

        // Coil finishes each image request on the main thread, which the waits here keep running.
        compose.onNodeWithText("Me").performClick()
        avatarsShown(1)
        compose.onNodeWithText("Edit").performClick()
        waitForText("Edit profile")
        // The +1 number saved under the device's country (Robolectric's en-US) comes back under it.
        compose.onNodeWithText(PhoneCountry.all.first { it.iso == "US" }.flag).assertExists()
        avatarsShown(2)
    }

    /** Waits until [count] images of the saved photo have loaded (the placeholder has no description). */
    private fun avatarsShown(count: Int) = compose.waitUntil(10_000) {
        compose.onAllNodes(hasContentDescription("Avatar"), useUnmergedTree = true).fetchSemanticsNodes().size == count
    }
}
