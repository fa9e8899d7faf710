/*
 * Feeds each extractor a page that lacks the elements it looks for, or an HTTP error, and checks
 * for an unsuccessful result with no options. Responses are queued in request order, so each pair
 * of respond calls covers one extractor's two requests: a first page, often empty, and the reply
 * its parse reads. TwitterExtractor is the recorded exception: its form parse runs to the end, so
 * it reports success with empty options.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.UrlItem
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** What the extractors give back when the page has no media or the server answers an error. */
class ExtractorErrorPathsTest : LocalServerTest() {
    private val videoUrl = "https://www.tiktok.com/@user/video/123"

    /**
     * The default link is a TikTok video URL, which every TikTok-facing extractor here accepts.
     */
    private fun resolve(extractor: Downloader, url: String = videoUrl): DownloadDatas =
        runBlocking { extractor.resolve(UrlItem(url), false) }

    private fun assertFailed(datas: DownloadDatas) {
        assertFalse(datas.isSuccess)
        assertTrue(datas.downloadOptions.isEmpty())
    }

    @Test
    fun pagesWithoutMediaGiveNoOptions() {
        // The empty first page and this one are consumed by CustomExtractor's two requests; the
        // same pairing repeats below.
        respond("")
        respond("<html><body>nothing here</body></html>")
        assertFailed(resolve(CustomExtractor()))
        respond("<form id=\"get_video\"></form>")
        respond("""{"data":"<div class='videotikmate-right'></div>"}""")
        assertFailed(resolve(TikmateExtractor()))
        respond("<form class=\"relative\"></form>")
        respond("<div>no result</div>")
        assertFailed(resolve(TtDownloaderExtractor()))
        respond("<form id=\"submit-form\"></form>")
        respond("<div class=\"col s12 l8\"></div>")
        assertFailed(resolve(TikTokExtractor()))
        // the form site's parse completes, so it reports success with no options
        respond("<input name=\"csrfmiddlewaretoken\" value=\"t\">")
        respond("<html><body>no media</body></html>")
        val datas = resolve(TwitterExtractor(), "https://twitter.com/u/status/42")
        assertTrue(datas.isSuccess && datas.downloadOptions.isEmpty())
        // The status id 42 becomes the webId, and twitter_42 the title, even though no media was
        // found.
        assertEquals(listOf("42", "twitter_42"), listOf(datas.webId, datas.title))
    }

    @Test
    fun httpErrorsGiveNoOptions() {
        respond("")
        respond("gone", 404)
        assertFailed(resolve(CustomExtractor()))
        respond("")
        respond("error", 500)
        assertFailed(resolve(TikmateExtractor()))
        respond("")
        respond("error", 500)
        assertFailed(resolve(TtDownloaderExtractor()))
        respond("")
        respond("error", 503)
        assertFailed(resolve(TikTokExtractor()))
        // For Vimeo the very first response is already an error (403).
        respond("", 403)
        respond("error", 500)
        assertFailed(resolve(VimeoExtractor(), "https://vimeo.com/42"))
        respond("")
        respond("error", 500)
        assertFailed(resolve(PinterestExtractor(), "https://www.pinterest.com/pin/5/"))
    }

    @Test
    fun aLinkThatIsNoTikTokVideoEndsAfterResolving() {
        respond("")
        assertFailed(resolve(TtDownloaderExtractor(), "https://example.com/v/1"))
        assertEquals(1, server.requestCount)
    }
}
