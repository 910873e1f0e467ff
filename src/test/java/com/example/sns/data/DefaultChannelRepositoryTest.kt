/*
 * Runs DefaultChannelRepository against MockWebServer. Each load queues one response and blocks on
 * the first list the flow emits. The tests cover the HTML item page, the M3U playlist and the
 * cases that must end in IOException.
 */
package com.example.sns.data

import java.io.IOException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DefaultChannelRepositoryTest {
    @get:Rule
    val server = MockWebServer().apply { System.setProperty("sns.server.url", url("/").toString()) }

    private fun load(response: MockResponse): List<Channel> {
        server.enqueue(response)
        return runBlocking { DefaultChannelRepository().getChannels().first() }
    }

    @Test
    fun htmlPage_givesAChannelForEachItemWithACategoryAndAStream() {
        // Items without a category or without a stream parameter are dropped, and ids count only
        // the kept items. Names swap dashes for spaces, categories are capitalized and extra
        // classes are ignored. A relative logo is resolved against the page host with spaces
        // encoded, and an item with no image gives null.
        val channels = load(MockResponse().setBody("""
            <div class="item SPORTS wide"><a href="play.php?stream=T-SPORTS"><img src="assets/images/T Sports.png"></a></div>
            <div class="item "><a href="play.php?stream=NO-CATEGORY"></a></div>
            <div class="item bangla"><a href="play.php">no stream</a></div>
            <div class="item bangla"><a href="play.php?stream=SOMOY-TV"><img src="https://logos.test/somoy.png"></a></div>
            <div class="item KIDS"><a href="play.php?stream=DURONTO-TV"></a></div>
        """))
        // Stream URLs are built on a base other than the page URL, as base/NAME/index.m3u8.
        val stream = "http://203.0.113.10:8080"
        assertEquals(listOf(
            Channel("html_t-sports_1", "T SPORTS", "$stream/T-SPORTS/index.m3u8", "Sports",
                "http://203.0.113.10/assets/images/T%20Sports.png"),
            Channel("html_somoy-tv_2", "SOMOY TV", "$stream/SOMOY-TV/index.m3u8", "Bangla", "https://logos.test/somoy.png"),
            Channel("html_duronto-tv_3", "DURONTO TV", "$stream/DURONTO-TV/index.m3u8", "Kids", null)
        ), channels)
    }

    @Test
    fun m3uPlaylist_givesAChannelForEachUrl() {
        // The comma inside the quoted group-title does not end the attributes, so the name is
        // everything after the next comma. An entry with no group gives General, a URL without
        // #EXTINF is named by its position, and a relative logo is kept unresolved.
        val channels = load(MockResponse().setBody("""
            #EXTM3U
            #EXTINF:-1 tvg-logo="img/Star Gold.png" group-title="Movies, Hindi",Star Gold, HD
            http://streams.test/gold.m3u8
            #EXTINF:-1,Plain
            http://streams.test/plain.m3u8
            http://streams.test/bare.m3u8
        """.trimIndent()))
        assertEquals(listOf(
            Channel("net_1", "Star Gold, HD", "http://streams.test/gold.m3u8", "Movies, Hindi", "img/Star%20Gold.png"),
            Channel("net_2", "Plain", "http://streams.test/plain.m3u8", "General", null),
            Channel("net_3", "Channel 3", "http://streams.test/bare.m3u8", "General", null)
        ), channels)
    }

    @Test
    fun failures_throw() {
        // A 500, a page without items and a JSON object with an empty list each fail, and after
        // shutdown the connection itself fails.
        assertThrows(IOException::class.java) { load(MockResponse().setResponseCode(500)) }
        assertThrows(IOException::class.java) { load(MockResponse().setBody("<html><body>No items</body></html>")) }
        assertThrows(IOException::class.java) { load(MockResponse().setBody("""{"channels": []}""")) }
        server.shutdown()
        assertThrows(IOException::class.java) { runBlocking { DefaultChannelRepository().getChannels().first() } }
    }
}
