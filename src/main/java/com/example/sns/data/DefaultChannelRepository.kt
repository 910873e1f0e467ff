/*
 * Fetches a channel list from a server over HTTP and turns the response body into Channel objects
 * by trying JSON, then an M3U playlist, then an HTML page of item divs. getChannels runs the
 * blocking request on the IO dispatcher and hands the body to parseResponse. parseResponse picks a
 * parser from the trimmed body's first characters. The flow emits one non-empty list or fails. The
 * M3U and HTML parsers each number their channels from 1 on every call and build ids, names,
 * categories and logo URLs from the markup they find.
 */
package com.example.sns.data

import android.util.Log
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Holds no mutable state beyond the shared HTTP client, so each collection of getChannels makes a
 * fresh request and parse.
 */
class DefaultChannelRepository : ChannelRepository {
    /**
     * Both timeouts are 10 seconds, so a server that accepts the connection but stalls while
     * sending fails the call within that time and does not hang the flow.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private val fallbackChannels = listOf(
        Channel("1", "T SPORTS", "http://203.0.113.10:8080/T-SPORTS/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Live%201.png"),
        Channel("2", "NAGORIK TV", "http://203.0.113.10:8080/NAGORIK-TV/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Live%202.png"),
        Channel("3", "STAR SPORTS 1 HINDI", "http://203.0.113.10:8080/STAR-SPORTS-1-HINDI/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Star%20sports%201%20Hindi.png"),
        Channel("4", "STAR SPORTS 1", "http://203.0.113.10:8080/STAR-SPORTS-1/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Star%20Sports%201%20.png"),
        Channel("5", "STAR SPORTS 2", "http://203.0.113.10:8080/STAR-SPORTS-2/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Star%20Sports%202%20.png"),
        Channel("6", "STAR SPORTS SELECT 1", "http://203.0.113.10:8080/STAR-SPORTS-SELECT-1/index.m3u8", "Sports", "http://203.0.113.10/assets/images/StarSports%20Select%201%20.png"),
        Channel("7", "STAR SPORTS SELECT 2", "http://203.0.113.10:8080/STAR-SPORTS-SELECT-2/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Star%20Sports%20Select%202%20.png"),
        Channel("8", "T SPORTS", "http://203.0.113.10:8080/T-SPORTS/index.m3u8", "Sports", "http://203.0.113.10/assets/images/T%20Sports.png"),
        Channel("9", "STAR SPORTS 3", "http://203.0.113.10:8080/STAR-SPORTS-3/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Star%20Sports%203%20.png"),
        Channel("10", "SONY TEN 1", "http://203.0.113.10:8080/SONY-TEN-1/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Sony%20Ten%201%20HD.png"),
        Channel("11", "SONY TEN 2", "http://203.0.113.10:8080/SONY-TEN-2/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Sony%20Ten%202%20HD.png"),
        Channel("12", "SONY TEN 3", "http://203.0.113.10:8080/SONY-TEN-3/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Sony%20Ten%203%20HD.png"),
        Channel("13", "SONY TEN 5", "http://203.0.113.10:8080/SONY-TEN-5/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Sony%20Ten%205%20HD.png"),
        Channel("14", "TEN CRICKET", "http://203.0.113.10:8080/TEN-CRICKET/index.m3u8", "Sports", "http://203.0.113.10/assets/images/ten%20cricket.png"),
        Channel("15", "PTV SPORTS", "http://203.0.113.10:8080/PTV-SPORTS/index.m3u8", "Sports", "http://203.0.113.10/assets/images/PTV%20Sports.png"),
        Channel("16", "EUROSPORT", "http://203.0.113.10:8080/EUROSPORT/index.m3u8", "Sports", "http://203.0.113.10/assets/images/Eurosport.png"),
        Channel("17", "A SPORTS", "http://203.0.113.10:8080/A-SPORTS/index.m3u8", "Sports", "http://203.0.113.10/assets/images/A%20Sports.png"),
        Channel("18", "SOMOY TV", "http://203.0.113.10:8080/SOMOY-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Somoy%20TV.png"),
        Channel("19", "JAMUNA TV", "http://203.0.113.10:8080/JAMUNA-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Jamuna%20Tv.png"),
        Channel("20", "EKATTOR TV", "http://203.0.113.10:8080/EKATTOR-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Ekattur.png"),
        Channel("21", "INDEPENDENT", "http://203.0.113.10:8080/INDEPENDENT/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Independent%20TV.png"),
        Channel("22", "CHANNEL 24", "http://203.0.113.10:8080/CHANNEL-24/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Channel%2024%20.png"),
        Channel("23", "ATN NEWS", "http://203.0.113.10:8080/ATN-NEWS/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/ATN%20NEWS.png"),
        Channel("24", "ATN BANGLA", "http://203.0.113.10:8080/ATN-BANGLA/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/ATN%20Bangla.png"),
        Channel("25", "CHANNEL I", "http://203.0.113.10:8080/CHANNEL-I/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Channel%20i%20.png"),
        Channel("26", "MAASRANGA TV", "http://203.0.113.10:8080/MAASRANGA-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/MAASRANGA%20TV%20HD.png"),
        Channel("27", "DEEPTO TV", "http://203.0.113.10:8080/DEEPTO-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Deepto%20%20TV%20.png"),
        Channel("28", "DURONTO TV", "http://203.0.113.10:8080/DURONTO-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Duronto%20TV%20.png"),
        Channel("29", "NAGORIK TV", "http://203.0.113.10:8080/NAGORIK-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Nagorik%20TV%20.png"),
        Channel("30", "GAZI TV", "http://203.0.113.10:8080/GAZI-TV/index.m3u8", "Bangla", "http://203.0.113.10/assets/images/Gazi%20TV.png"),
        Channel("31", "STAR JALSHA", "http://203.0.113.10:8080/STAR-JALSHA/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Star%20Jalsha.png"),
        Channel("32", "JALSHA MOVIES", "http://203.0.113.10:8080/JALSHA-MOVIES/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Jalsha%20Movies.png"),
        Channel("33", "SONY AATH", "http://203.0.113.10:8080/SONY-AATH/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Sony%20Aath.png"),
        Channel("34", "ZEE BANGLA", "http://203.0.113.10:8080/ZEE-BANGLA/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Zee%20Bangla.png"),
        Channel("35", "SUN BANGLA", "http://203.0.113.10:8080/SUN-BANGLA/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Sun%20Bangla.png"),
        Channel("36", "COLORS BANGLA", "http://203.0.113.10:8080/COLORS-BANGLA/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Colors%20Bangla.png"),
        Channel("37", "ENTER 10 BANGLA", "http://203.0.113.10:8080/ENTER-10-BANGLA/index.m3u8", "Kolkata", "http://203.0.113.10/assets/images/Enter%2010%20Bangla.png"),
        Channel("38", "SONY MAX", "http://203.0.113.10:8080/SONY-MAX/index.m3u8", "Hindi", "http://203.0.113.10/assets/images/Sony%20Max%20HD.png"),
        Channel("39", "SONY TV", "http://203.0.113.10:8080/SONY-TV/index.m3u8", "Hindi", "http://203.0.113.10/assets/images/Sony%20Entertainment.png"),
        Channel("40", "STAR GOLD", "http://203.0.113.10:8080/STAR-GOLD/index.m3u8", "Hindi", "http://203.0.113.10/assets/images/Star%20Gold.png"),
        Channel("41", "ZEE CINEMA", "http://203.0.113.10:8080/ZEE-CINEMA/index.m3u8", "Hindi", "http://203.0.113.10/assets/images/Zee%20Cinema%20HD%20.png"),
        Channel("42", "DURONTO TV", "http://203.0.113.10:8080/DURONTO-TV/index.m3u8", "Kids", "http://203.0.113.10/assets/images/Duronto%20TV%20.png")
    )

    /**
     * The flow is cold: every collector triggers its own request. It emits exactly one list or
     * completes with an exception, and never emits an empty list.
     */
    override fun getChannels(): Flow<List<Channel>> = flow {
        // When the system property is unset, the default base address is requested.
        val url = System.getProperty("sns.server.url", "http://203.0.113.10/")
        try {
            val request = Request.Builder().url(url).build()
            // execute() blocks the calling thread, which is why the flow is moved to
            // Dispatchers.IO below. use closes the response on every path, including the throws
            // inside it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw IOException("Unexpected code $response")
                
                // A missing body becomes an empty string. That trims to "", matches neither JSON
                // nor M3U, and parseHTML returns an empty list, so it ends in the "no channels"
                // IOException below.
                val body = response.body?.string() ?: ""
                val channels = parseResponse(body)
                if (channels.isNotEmpty()) {
                    emit(channels)
                } else {
                    // An empty parse result is treated as a failure, so collectors never receive
                    // an empty list from this repository.
                    throw IOException("IPTV Server returned no channels")
                }
            }
        } catch (e: Exception) {
            // Every exception is logged with the URL and rethrown. This covers HTTP status, empty
            // result, parse errors and timeouts, so the failure reaches the collector instead of
            // being swallowed.
            Log.e("ChannelRepository", "Failed to fetch channels from $url: ${e.message}")
            throw e
        }
    }.flowOn(Dispatchers.IO)

    /**
     * Chooses a parser by the first characters of the trimmed body. Leading whitespace or blank
     * lines therefore do not hide a JSON or M3U marker.
     */
    private fun parseResponse(body: String): List<Channel> {
        val trimmed = body.trim()
        
        // Try JSON first
        if (trimmed.startsWith("[") || trimmed.startsWith("{")) {
            // Gson is asked for a list, so a body starting with "{" fails here and falls through.
            // A body that starts with a bracket can never start with "#EXTM3U", so after a JSON
            // failure it always reaches parseHTML.
            try {
                val listType = object : TypeToken<List<Channel>>() {}.type
                return Gson().fromJson(trimmed, listType)
            } catch (e: Exception) {
                Log.d("ChannelRepository", "JSON parsing failed, trying M3U")
            }
        }

        if (trimmed.startsWith("#EXTM3U")) {
            return parseM3U(trimmed)
        } else {
            return parseHTML(trimmed)
        }
    }

    /**
     * Walks the playlist line by line. Each #EXTINF line sets the pending name, category and logo,
     * and the next non-comment line is taken as that entry's stream URL.
     */
    private fun parseM3U(m3uContent: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        // Splitting on "\n" alone leaves "\r" on CRLF playlists, which the trim below removes.
        val lines = m3uContent.split("\n")
        var currentName = ""
        var currentCategory = "General"
        var currentLogo: String? = null
        var idCounter = 1

        for (line in lines) {
            val trimmedLine = line.trim()
            if (trimmedLine.startsWith("#EXTINF:")) {
                // The quoted value must be non-empty. group-title="" does not match, so the
                // category falls back to "General".
                val groupTitleMatch = Regex("group-title=\"([^\"]+)\"").find(trimmedLine)
                currentCategory = groupTitleMatch?.groupValues?.get(1) ?: "General"

                val logoMatch = Regex("tvg-logo=\"([^\"]+)\"").find(trimmedLine)
                // Only spaces are percent-encoded in the logo URL. Any other characters are kept
                // as written.
                currentLogo = logoMatch?.groupValues?.get(1)?.replace(" ", "%20")

                // The name is all that follows the first comma outside quotes, the one that ends
                // the attributes, so neither a comma inside a quoted attribute nor one in the name
                // cuts it: "...,Foo, Bar" gives "Foo, Bar".
                var inQuotes = false
                // inQuotes is declared inside this branch, so it starts false for each #EXTINF
                // line. A quote left unbalanced on one line cannot affect the next.
                val nameIndex = trimmedLine.indexOfFirst { c ->
                    if (c == '"') inQuotes = !inQuotes
                    c == ',' && !inQuotes
                }
                if (nameIndex != -1) {
                    currentName = trimmedLine.substring(nameIndex + 1).trim()
                } else {
                    // idCounter is the number the next stream line will receive, so this fallback
                    // name matches that channel's id suffix.
                    currentName = "Channel $idCounter"
                }
            } else if (trimmedLine.isNotEmpty() && !trimmedLine.startsWith("#")) {
                // Arguments are evaluated in written order, so idCounter++ runs before the name
                // fallback. With idCounter at 3 the id is net_3, idCounter becomes 4, and the
                // fallback name is "Channel 3". The fallback also covers an #EXTINF whose name
                // after the comma was empty.
                channels.add(Channel(
                    id = "net_${idCounter++}",
                    name = if (currentName.isNotEmpty()) currentName else "Channel ${idCounter-1}",
                    streamUrl = trimmedLine,
                    category = currentCategory,
                    logoUrl = currentLogo
                ))
                // Resetting after each URL means a URL line with no #EXTINF of its own gets an
                // empty name, "General" and no logo. Other "#" lines, such as "#EXTM3U" or player
                // options, leave the pending values untouched.
                currentName = ""
                currentCategory = "General"
                currentLogo = null
            }
        }
        return channels
    }

    private fun parseHTML(htmlContent: String): List<Channel> {
        val channels = mutableListOf<Channel>()
        // The split keeps everything after the literal `item ` in each segment, so the next class
        // token begins the segment. `<div class="item sports">` yields a segment starting
        // `sports">`. A div whose class is only "item" is not split.
        val parts = htmlContent.split(Regex("<div\\s+class=\"item\\s+", RegexOption.IGNORE_CASE))
        // parts[0] is the text before the first item div. A page with no item divs therefore
        // yields an empty list.
        if (parts.size <= 1) return channels

        // Without MULTILINE, ^ anchors to the start of the segment, so only the class token right
        // after "item" is used as the category.
        val categoryRegex = Regex("^([A-Za-z0-9_-]+)")
        val streamRegex = Regex("stream=([A-Za-z0-9_-]+)", RegexOption.IGNORE_CASE)
        val imgRegex = Regex("src=\"([^\"]+)\"", RegexOption.IGNORE_CASE)
        
        var idCounter = 1
        // A segment with no category token or no stream= parameter is skipped without bumping
        // idCounter, so ids stay consecutive over the kept items.
        for (i in 1 until parts.size) {
            val part = parts[i]

            val categoryMatch = categoryRegex.find(part)
            val categoryRaw = categoryMatch?.groupValues?.get(1) ?: continue

            // Each segment runs up to the next item div, so the first stream= or src= found
            // anywhere in that span is used, including markup after the item's own closing tag.
            val streamMatch = streamRegex.find(part)
            val streamName = streamMatch?.groupValues?.get(1) ?: continue

            val imgMatch = imgRegex.find(part)
            val imgUrlRaw = imgMatch?.groupValues?.get(1) ?: ""

            val finalImgUrl = if (imgUrlRaw.isNotEmpty()) {
                // startsWith("http") also accepts https URLs. Any other value, including one with
                // a leading slash, is appended to the fixed base address.
                val abs = if (imgUrlRaw.startsWith("http")) imgUrlRaw else "http://203.0.113.10/$imgUrlRaw"
                abs.replace(" ", "%20")
            } else null

            // Only the first letter is capitalised: "SPORTS" and "sports" both become "Sports".
            val formattedCategory = categoryRaw.lowercase().replaceFirstChar { it.uppercase() }
            // "star-sports-1" becomes "STAR SPORTS 1", while the stream URL below keeps the
            // original hyphenated token.
            val formattedName = streamName.replace("-", " ").uppercase()
            val streamUrl = "http://203.0.113.10:8080/$streamName/index.m3u8"

            // Ids combine the lowercased stream token and the running counter, for example
            // html_star-sports-1_1. The same stream listed twice still gets distinct ids.
            channels.add(Channel(
                id = "html_${streamName.lowercase()}_$idCounter",
                name = formattedName,
                streamUrl = streamUrl,
                category = formattedCategory,
                logoUrl = finalImgUrl
            ))
            idCounter++
        }
        return channels
    }

}
