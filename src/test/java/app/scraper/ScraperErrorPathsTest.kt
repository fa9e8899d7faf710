package app.scraper

import app.download.UrlItem
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Every extractor on a page without its media markers and on an HTTP error: no options. On the page,
 * those that need a marker (a player JSON or the mp4 list) also report no success; the others parse
 * it and report success with nothing found. An HTTP error is never a success.
 */
class ScraperErrorPathsTest : LocalServerTest() {
    private val extractors = listOf(RedTubeProvider(), PornhubSource(), XHamsterExtractor(), YouJizzParser(), YouPornParser(),
        ThumbzillaProvider(), EpornerSource(), XVideosParser(), XnxxExtractor())
    private fun check(body: String, code: Int, unsuccessful: List<Boolean>) = extractors.forEachIndexed { i, extractor ->
        respond(body, code)
        val datas = runBlocking { extractor.resolve(UrlItem("https://www.example.com/video1/title"), false) }
        assertTrue(extractor.javaClass.simpleName, datas.downloadOptions.isEmpty())
        assertEquals(extractor.javaClass.simpleName, unsuccessful[i], !datas.isSuccess)
    }

    @Test
    fun pageWithoutMediaMarkers() = check("<html><head><title>T</title></head><body>no player here</body></html>", 200,
        listOf(true, true, true, true, true, false, false, false, false))

    @Test
    fun httpError() = check("server error", 500, extractors.map { true })
}
