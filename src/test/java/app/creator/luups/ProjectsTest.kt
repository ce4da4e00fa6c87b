/*
 * The Luups tab's project jobs through MainActivity against the API stub: adding a project by its
 * typed code, brands when projects belong to several customers, pull-to-refresh, and removing a
 * project by swipe and from its screen.
 */
package app.creator.luups

import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.swipeLeft
import app.creator.luups.scan.QRPayloadParser
import app.creator.luups.testing.ApiStub
import app.creator.luups.testing.LuupsAppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * SEED gives the stub two customers: Alpine (c_alp) owns Summit and Valley, and Baltic (c_bal)
 * owns Sea. Only Sea has an open, link-gated feed with one post.
 */
class ProjectsTest : LuupsAppTest() {
    /**
     * ScannerTest reads the same data through ProjectsTest.SEED.
     */
    override val seed: String get() = SEED

    /** Saves [refs] through the model as a scan would, with their metadata fetched. */
    private fun add(vararg refs: String) = refs.forEach { ref ->
        onModel { addProject(QRPayloadParser.ScanResult(ref)); refreshProject(ref) }
    }

    @Test
    fun typedCodeIsSavedAndOpensTheProject() {
        signIn()
        launch()
        compose.onNodeWithText("Add code manually").performClick()
        compose.onNodeWithText("Project code").performTextInput("ALPSUMMIT1")
        compose.onNodeWithText("Add").performClick()
        // The project screen opens first; its title and customer name follow once the metadata has
        // been fetched.
        waitForText("Send photos & videos")
        waitForText("Summit")
        waitForText("Alpine")
        // The input was typed in upper case, but exactly one project is saved, under the seed's
        // lower-case unique_id.
        assertEquals(listOf("alpsummit1"), model.projects.map { it.ref })
    }

    @Test
    fun codeThatIsNoProjectCodeShowsTheSheetError() {
        signIn()
        launch()
        compose.onNodeWithText("Add code manually").performClick()
        // Arabic-Indic digits pass the field's digit filter but are no project code.
        compose.onNodeWithText("Project code").performTextInput("١٢٣٤٥٦٧٨٩٠")
        compose.onNodeWithText("Add").performClick()
        // The entry is refused in the sheet, so the model gets no project.
        waitForText("Enter a valid 10-character project code.")
        assertTrue(model.projects.isEmpty())
    }

    @Test
    fun twoCustomersShowBrandsAndABrandOpensItsProjects() {
        signIn()
        // Three projects across two customers make the list show brands rather than a flat list of
        // projects.
        add("alpsummit1", "alpvalley1", "balticsea1")
        launch()
        // Alpine holds two of the three refs, so its row reads "2 projects", while Baltic's single
        // project appears by its own title, Sea.
        waitForText("2 projects")
        compose.onNodeWithText("Sea").assertExists()
        // Inside the Alpine brand only its own projects are listed, so Sea is gone.
        compose.onNodeWithText("Alpine").performClick()
        waitForText("Valley")
        compose.onNodeWithText("Summit").assertExists()
        compose.onNodeWithText("Sea").assertDoesNotExist()
    }

    @Test
    fun pullToRefreshPicksUpAChangedTitle() {
        signIn()
        add("alpsummit1")
        launch()
        waitForText("Summit")
        // Only the quoted title "Summit" is replaced, so the slug alpine-summit stays as it is.
        // The screen keeps the old title until the refresh fetches the project again.
        ApiStub.reset(SEED.replace("\"Summit\"", "\"Summit at dawn\""))
        // A swipe from the top to the bottom of the scrollable list is the pull that starts the
        // refresh.
        compose.onNode(hasScrollToIndexAction()).performTouchInput { swipeDown(startY = top, endY = bottom) }
        waitForText("Summit at dawn")
    }

    @Test
    fun swipeAndRemoveOnTheProjectScreenBothRemove() {
        signIn()
        add("alpsummit1", "alpvalley1")
        launch()
        compose.onNodeWithText("Valley").performTouchInput { swipeLeft() }
        // The swipe removes Valley from the model, and the check polls for up to 5 seconds.
        compose.waitUntil(5_000) { model.project("alpvalley1") == null }
        compose.onNodeWithText("Summit").performClick()
        compose.onNodeWithText("Remove project").performClick()
        // The second tap confirms the removal; after Summit goes, no projects remain.
        compose.onNodeWithText("Remove").performClick()
        waitForText("No Luups added")
        assertTrue(model.projects.isEmpty())
    }

    /**
     * SEED is a plain JSON string; trimIndent strips its shared leading indentation.
     */
    companion object {
        val SEED = """
            {"customers": [{"id": "c_alp", "name": "Alpine"}, {"id": "c_bal", "name": "Baltic"}],
             "projects": [
               {"unique_id": "alpsummit1", "slug": "alpine-summit", "customer": "c_alp", "title": "Summit"},
               {"unique_id": "alpvalley1", "slug": "alpine-valley", "customer": "c_alp", "title": "Valley"},
               {"unique_id": "balticsea1", "slug": "baltic-sea", "customer": "c_bal", "title": "Sea",
                "feed": {"mode": "open", "gate": "link", "link_token": "Tok3nAbc"},
                "posts": [{"id": "d_1", "author": "Ana", "caption": "Waves at noon",
                           "media": [{"file_id": "f_1", "type": "image"}]}]}]}
        """.trimIndent()
    }
}
