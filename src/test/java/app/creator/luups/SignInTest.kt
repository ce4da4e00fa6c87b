/*
 * Sign-in and profile setup through MainActivity against the API stub: a wrong one-time code is
 * refused with its message, the code the stub logged signs in, and the profile setup saves name
 * and phone to the stub before the four tabs show.
 */
package app.creator.luups

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SignInTest : LuupsAppTest() {
    private val email = "ada@example.com"

    @Test
    fun wrongCodeIsRefusedThenTheLoggedCodeSignsInAndSetupOpensTheTabs() {
        launch()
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
        compose.onNodeWithText("Get started").performScrollTo().performClick()
        waitForText("Activity")

        val user = ApiStub.state()["users"]!!.jsonObject[email]!!.jsonObject
        assertEquals("Ada Lovelace", user["name"]!!.jsonPrimitive.content)
        assertTrue(user["phone"]!!.jsonPrimitive.content.endsWith(" 7700 900123"))
        assertEquals(email, model.feedUserEmail)
    }
}
