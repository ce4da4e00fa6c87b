/*
 * The Me tab through MainActivity against the API stub: after the signed-in e-mail delivered to
 * two projects, it lists them sorted by title, switches to the grid, saves a new name from the
 * edit sheet, and a feed opens its media list.
 */
package app.creator.luups

import androidx.compose.ui.test.filter
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class MyFeedTest : LuupsAppTest() {
    // Zebra Run got the later delivery, so the stub lists it first; the Me tab sorts by title.
    override val seed = """{"customers": [{"id": "c1", "name": "Acme"}], "projects": [
        {"unique_id": "zebra00001", "slug": "zebra-run", "customer": "c1", "title": "Zebra Run", "feed": {"mode": "open"},
         "posts": [{"id": "d_z", "sender_email": "ada@example.com", "received_at": "2024-06-02 10:00:00",
                    "media": [{"file_id": "f_z", "type": "image", "name": "zebra.png"}]}]},
        {"unique_id": "alpine0001", "slug": "alpine-summit", "customer": "c1", "title": "Alpine Summit", "feed": {"mode": "open"},
         "posts": [{"id": "d_a", "sender_email": "ada@example.com", "received_at": "2024-06-01 10:00:00",
                    "media": [{"file_id": "f_a", "type": "image", "name": "summit.png"}]}]}]}"""

    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun meTabListsFeedsByTitleSwitchesToGridEditsTheNameAndOpensAFeed() {
        signIn("ada@example.com", "Ada Lovelace")
        launch()
        compose.onNodeWithText("Me").performClick()
        waitForText("Zebra Run")
        assertTrue(top("Alpine Summit") < top("Zebra Run"))

        compose.onNodeWithContentDescription("Grid view").performClick()
        compose.waitForIdle()
        assertEquals(top("Alpine Summit"), top("Zebra Run"))

        // The edit button is the last action of the top bar, after sort and the layout toggle.
        compose.onNodeWithContentDescription("List view").onParent().onChildren().filter(hasClickAction()).onLast().performClick()
        waitForText("Edit profile")
        compose.onNode(hasSetTextAction() and hasText("Ada Lovelace")).performTextReplacement("Ada King")
        compose.onNodeWithText("Save").performClick()
        until { compose.onAllNodesWithText("Edit profile").fetchSemanticsNodes().isEmpty() }
        compose.onNodeWithText("Ada King").assertExists()
        val user = ApiStub.state()["users"]!!.jsonObject["ada@example.com"]!!.jsonObject
        assertEquals("Ada King", user["name"]!!.jsonPrimitive.content)

        compose.onNodeWithText("Alpine Summit").performClick()
        waitForText("summit.png")
        compose.onNodeWithText("1 delivered file").assertExists()
    }
}
