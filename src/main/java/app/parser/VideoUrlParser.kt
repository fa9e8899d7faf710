package app.parser

import org.json.JSONArray
import org.json.JSONTokener

/**
 * Finds in a video page the URL of the JSON list of mp4 videos ([{videoUrl, quality}]): the videoUrl
 * of the last mp4 entry of the page's "mediaDefinitions" array. Throws when the page has none.
 */
object VideoUrlParser {
    fun findMp4VideosUrl(html: String): String {
        val definitions = JSONTokener(html.substringAfter("\"mediaDefinitions\":", "")).nextValue() as JSONArray
        return (0 until definitions.length()).map { definitions.getJSONObject(it) }
            .last { it.optString("format") == "mp4" }.getString("videoUrl")
    }
}
