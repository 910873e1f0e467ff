/*
 * Each test queues MockWebServer responses, lets MainActivity load them and checks the screen
 * through Compose semantics. page builds the HTML item markup the repository reads, waitFor polls
 * up to ten seconds for a text, and styleOf reads a text's laid-out style. The timing test stops
 * the main clock's auto-advance and steps it by hand.
 */
package com.example.sns

import androidx.activity.compose.setContent
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import com.example.sns.theme.DarkBackground
import com.example.sns.theme.LightBackground
import com.example.sns.theme.OrangePrimary
import com.example.sns.theme.SNSTheme
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Each job from the app's start: MainActivity, its view model and repository, against MockWebServer. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Order 0 puts this rule outside the activity rule. The property is set as the server is
     * built, so the repository already sees the server's URL when the order-1 rule starts
     * MainActivity.
     */
    @get:Rule(order = 0)
    val server = MockWebServer().apply { System.setProperty("sns.server.url", url("/").toString()) }

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<MainActivity>()

    private fun serve(body: String) = server.enqueue(MockResponse().setBody(body))

    /**
     * Example: "SPORTS" to "T-SPORTS" gives an item div with class item SPORTS, linking to
     * play.php?stream=T-SPORTS with image T-SPORTS.png. Items are joined by newlines.
     */
    private fun page(vararg items: Pair<String, String>) = items.joinToString("\n") { (category, stream) ->
        """<div class="item $category"><a href="play.php?stream=$stream"><img src="$stream.png"></a></div>"""
    }

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Reads the unmerged tree so the node is the Text itself. It asks that node's
     * GetTextLayoutResult action to fill the list and expects exactly one layout.
     */
    private fun styleOf(text: String): TextStyle {
        val layouts = mutableListOf<TextLayoutResult>()
        rule.onNodeWithText(text, useUnmergedTree = true).fetchSemanticsNode()
            .config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style
    }

    @Test
    fun start_showsLoadingThenTheChannelsOfTheServersPage() {
        // No response is queued yet, so the loading state's progress bar must be present.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsProperties.ProgressBarRangeInfo)).assertExists()
        serve(page("SPORTS" to "T-SPORTS", "BANGLA" to "SOMOY-TV"))
        // Dashes in a stream name become spaces in the shown name.
        waitFor("T SPORTS")
        rule.onNodeWithText("SOMOY TV").assertIsDisplayed()
    }

    @Test
    fun m3uPlaylist_isListed() {
        serve("#EXTM3U\n#EXTINF:-1 group-title=\"News\",News One\nhttp://streams.test/1.m3u8\n")
        waitFor("News One")
    }

    @Test
    fun jsonList_isListed() {
        serve("""[{"id": "7", "name": "Json TV", "streamUrl": "http://streams.test/7.m3u8", "category": "Music"}]""")
        waitFor("Json TV")
    }

    @Test
    fun serverFailure_showsTheErrorAndRetryLoadsAgain() {
        // A 500 leads to the error state, and the Retry click then takes the next queued response.
        server.enqueue(MockResponse().setResponseCode(500))
        waitFor("Retry")
        rule.onNodeWithText("Cannot reach IPTV server (http://203.0.113.10/)", substring = true).assertIsDisplayed()
        serve(page("SPORTS" to "T-SPORTS"))
        rule.onNodeWithText("Retry").performClick()
        waitFor("T SPORTS")
    }

    @Test
    fun categoriesAndSearch_filterTheList() {
        serve(page("NEWS" to "NEWS-24", "SPORTS" to "STAR-SPORTS-1", "SPORTS" to "T-SPORTS", "KIDS" to "DURONTO-TV",
            "MUSIC" to "GAAN-BANGLA", "KOLKATA" to "STAR-JALSHA", "HINDI" to "SONY-MAX", "BANGLA" to "SOMOY-TV"))
        waitFor("NEWS 24")
        val categories = rule.onAllNodes(isSelectable()).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].single().text }
        // The chips come in a fixed order headed by All Channel, not in the page's order, and the
        // upper-case classes are shown capitalized.
        assertEquals(listOf("All Channel", "Bangla", "Kolkata", "Hindi", "Sports", "Kids", "News", "Music"), categories)

        rule.onNode(hasText("Sports") and isSelectable()).performClick()
        rule.onNodeWithText("T SPORTS").assertExists()
        rule.onNodeWithText("NEWS 24").assertDoesNotExist()

        // The search ignores case and applies within the chosen category: STAR JALSHA matches the
        // text but is in Kolkata.
        rule.onNode(hasSetTextAction()).performTextInput("sTaR")
        rule.onNodeWithText("STAR SPORTS 1").assertExists()
        rule.onNodeWithText("T SPORTS").assertDoesNotExist()
        rule.onNodeWithText("STAR JALSHA").assertDoesNotExist()

        // Back in All Channel the query still holds, so STAR JALSHA shows and SONY MAX does not.
        rule.onNode(hasText("All Channel") and isSelectable()).performClick()
        rule.onNodeWithText("STAR JALSHA").assertExists()
        rule.onNodeWithText("SONY MAX").assertDoesNotExist()
    }

    @Test
    fun choosingAChannel_makesItActiveClosesTheSidebarAndShowsTheControlsUntilTheTimeout() {
        serve(page("SPORTS" to "ALPHA", "SPORTS" to "BRAVO", "SPORTS" to "CHARLIE"))
        waitFor("BRAVO")
        // With auto-advance off, time moves only through the calls below, so the 3000 ms timeout
        // can be stepped through.
        rule.mainClock.autoAdvance = false
        rule.onNodeWithText("BRAVO").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("Search").assertDoesNotExist()
        rule.onNodeWithText("BRAVO").assertIsDisplayed()

        rule.onRoot().performClick()
        rule.mainClock.advanceTimeByFrame()
        // BRAVO was clicked one frame and 2000 ms earlier, so its timeout alone would end about
        // 984 ms after this click. CHARLIE still showing 2000 ms later proves that timeout was
        // cancelled, and by 3500 ms the new timeout has hidden it.
        rule.onNodeWithText("CHARLIE").performClick()
        rule.mainClock.advanceTimeBy(2_000)
        rule.onNodeWithText("CHARLIE").assertIsDisplayed()
        rule.mainClock.advanceTimeBy(1_500)
        rule.onNodeWithText("CHARLIE").assertDoesNotExist()

        // With the controls hidden, each name exists only as a sidebar row, so styleOf finds one
        // node. The active row is orange and the others are white.
        rule.onRoot().performClick()
        rule.mainClock.advanceTimeByFrame()
        assertEquals(OrangePrimary, styleOf("CHARLIE").color)
        assertEquals(Color.White, styleOf("BRAVO").color)
    }

    @Test
    fun theme_isTheOrangePaletteInLightAndDark() {
        // setContent replaces the screen with two themes that record their color schemes, light
        // first.
        val schemes = mutableListOf<ColorScheme>()
        rule.activity.setContent {
            SNSTheme(darkTheme = false) { schemes += MaterialTheme.colorScheme }
            SNSTheme(darkTheme = true) { schemes += MaterialTheme.colorScheme }
        }
        rule.waitForIdle()
        assertEquals(listOf(OrangePrimary, OrangePrimary), schemes.map { it.primary })
        assertEquals(listOf(LightBackground, DarkBackground), schemes.map { it.background })
    }
}
