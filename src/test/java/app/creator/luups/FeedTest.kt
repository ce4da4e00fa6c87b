/*
 * The project feed through MainActivity against the API stub: capture / upload-time order, paging
 * at the last post, a like, the comment thread (Show more, post, each comment's time), and the
 * password and link gates.
 */
package app.creator.luups

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeUp
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import app.creator.luups.ui.screens.FeedDates
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Checks the feed screens end to end by driving the app through its UI and then reading the API
 * stub's state to confirm what reached the server. start signs in, stores each scanned project
 * with its info fetched, and only then launches, so the project list is filled on first draw.
 * openFeed then goes from that list to a feed as a user would. swipeToNext and likers are the two
 * ways each test waits: one on the screen, the other on the stub.
 */
class FeedTest : LuupsAppTest() {
    /**
     * Both page sizes are 2, so the three posts span two feed pages and the three comments on f_a
     * need one Show more. By capture time the order is Ben, Ana, Cyd; by upload time it is Ana,
     * Cyd, Ben.
     */
    override val seed = """{"customers": [{"id": "c1", "name": "Harbour Co"}], "options": {"comment_page_size": 2},
      "projects": [
        {"unique_id": "harbour001", "slug": "harbour", "customer": "c1", "title": "Harbour", "feed": {"mode": "open", "page_size": 2},
         "posts": [
          {"id": "d_a", "author": "Ana", "captured_at": "2024-06-01 09:00:00", "received_at": "2024-06-03 10:00:00",
           "media": [{"file_id": "f_a", "comments": [{"body": "oldest", "created_at": "2024-06-04 08:00:00"},
             {"body": "middle", "created_at": "2024-06-04 09:00:00"}, {"body": "newest", "created_at": "2024-06-04 10:00:00"}]}]},
          {"id": "d_b", "author": "Ben", "captured_at": "2024-06-02 09:00:00", "received_at": "2024-06-01 10:00:00", "media": [{"file_id": "f_b"}]},
          {"id": "d_c", "author": "Cyd", "captured_at": "2024-05-01 09:00:00", "received_at": "2024-06-02 10:00:00", "media": [{"file_id": "f_c"}]}]},
        {"unique_id": "locked0001", "slug": "locked", "customer": "c1", "title": "Locked",
         "feed": {"mode": "open", "gate": "password", "password": "sesame1"}, "posts": [{"author": "Lou", "id": "d_l", "media": [{"file_id": "f_l"}]}]},
        {"unique_id": "linked0001", "slug": "linked", "customer": "c1", "title": "Linked",
         "feed": {"mode": "open", "gate": "link", "link_token": "Tok3nAbc"}, "posts": [{"author": "Kim", "id": "d_k", "media": [{"file_id": "f_k"}]}]}]}"""

    /** Signs in, saves each scanned [payloads] project (fetching its info) and launches the app. */
    private fun start(vararg payloads: String) = run {
        signIn()
        // A payload the parser rejects makes the !! throw, which fails the test before launch.
        onModel { payloads.forEach { refreshProject(addProject(QRPayloadParser.parse(it)!!).ref) } }
        launch()
    }

    /** Opens the feed of the project titled [title] from the project list, as a user would. */
    private fun openFeed(title: String) {
        waitForText(title)
        compose.onNodeWithText(title).performClick()
        waitForText("View feed")
        compose.onNodeWithText("View feed").performClick()
    }

    /**
     * Returns null while the stub holds no likes or none for this key, so a waitUntil on it keeps
     * polling instead of throwing.
     */
    private fun likers(key: String) =
        ApiStub.state()["likes"]?.jsonObject?.get(key)?.jsonArray?.map { it.jsonPrimitive.content }

    private fun swipeToNext(author: String) {
        // The swipe goes to the root, so it reaches whichever post is currently on screen.
        compose.onRoot().performTouchInput { swipeUp() }
        waitForText(author)
        compose.onNodeWithText(author).assertIsDisplayed()
    }

    @Test
    fun feedSortsPagesLikesAndComments() {
        start("harbour001")
        openFeed("Harbour")
        // Ben opens the feed because his capture time is the latest of the three.
        waitForText("Ben")
        swipeToNext("Ana")
        // Ana is the last post of the first page, so the next page (Cyd) loads.
        swipeToNext("Cyd")

        compose.onNodeWithContentDescription("Options").performClick()
        compose.onNodeWithText("Upload time").performClick()
        compose.waitForIdle()
        // Ana has the latest received_at, so she moves to the top once the feed is sorted by
        // upload time.
        compose.onNodeWithText("Ana").assertIsDisplayed()

        compose.onNodeWithContentDescription("Like").performClick()
        // The list must hold exactly this visitor's id, which shows the one tap was stored once.
        compose.waitUntil(10_000) { likers("file:f_a") == listOf(model.visitorId) }
        compose.onNodeWithContentDescription("Unlike").assertIsDisplayed()
        compose.onNodeWithText("1").assertIsDisplayed()

        compose.onNodeWithContentDescription("Comments").performClick()
        waitForText("newest")
        compose.onNodeWithText("Show more").performClick()
        waitForText("oldest")
        compose.onNode(hasSetTextAction()).performTextInput("Lovely light")
        compose.onNodeWithText("Post").performClick()
        // The comment row, not the text field that held the draft.
        val posted = hasText("Lovely light") and !hasSetTextAction()
        compose.waitUntil(10_000) { compose.onAllNodes(posted).fetchSemanticsNodes().isNotEmpty() }
        // The new comment is drawn above "newest", so the thread puts the latest comments first.
        val top = compose.onNode(posted).fetchSemanticsNode().boundsInRoot.top
        assertTrue(top < compose.onNodeWithText("newest").fetchSemanticsNode().boundsInRoot.top)
        val stored = ApiStub.state()["comments"]!!.jsonObject["file:f_a"]!!.jsonArray
        // The stub appends each comment, so the posted one is last in its stored list.
        assertEquals("Lovely light", stored.last().jsonObject["body"]!!.jsonPrimitive.content)
        for (comment in stored) {
            // Each stored time, including the stub's time for the new comment, must appear as text
            // formatted by FeedDates.
            val time = FeedDates.display(comment.jsonObject["created_at"]!!.jsonPrimitive.content)!!
            assertTrue(compose.onAllNodesWithText(time).fetchSemanticsNodes().isNotEmpty())
        }
    }

    @Test
    fun gatesOpenWithPasswordAndLinkToken() {
        // The link-gated project comes from a feed QR whose k token opens it.
        val app = start("locked0001", "https://feed.dropzone.example/linked?k=Tok3nAbc")
        openFeed("Locked")
        waitForText("Unlock")
        val field = compose.onNode(hasSetTextAction())
        field.performTextInput("guess")
        compose.onNodeWithText("Unlock").performClick()
        waitForText("Wrong password")
        // The field's text is replaced, so the wrong guess is not left in front of the real
        // password.
        field.performTextReplacement("sesame1")
        compose.onNodeWithText("Unlock").performClick()
        waitForText("Lou")

        // The two Back presses leave the Locked feed and its project screen, so the list is
        // showing again for openFeed.
        repeat(2) { app.onActivity { it.onBackPressedDispatcher.onBackPressed() }; compose.waitForIdle() }
        openFeed("Linked")
        waitForText("Kim")
    }
}
