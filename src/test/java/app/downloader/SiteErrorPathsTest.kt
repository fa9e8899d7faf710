/*
 * Checks how several extractors report login walls, server errors and pages without media, each
 * served locally. Login walls are a form on the page, a redirect to a login path, or, for Facebook
 * and Instagram, any failed status; all of them set needLogin and leave no options. The httpErrors
 * test swaps the queue for a dispatcher that answers 500 to every request, so no extractor's
 * request count matters.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.UrlItem
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The error paths the extractors check: login walls, HTTP errors and pages without media. */
class SiteErrorPathsTest : LocalServerTest() {
    /**
     * Blocks on the suspend resolve, with a UrlItem made from the link alone.
     */
    private fun resolve(extractor: Downloader, url: String): DownloadDatas = runBlocking { extractor.resolve(UrlItem(url), false) }

    @Test
    fun loginPagesNeedLogin() {
        // A page containing the login form element counts as a login wall.
        respond("""<html><body><form id="login_form"></form></body></html>""")
        val form = resolve(FacebookExtractor(), "https://www.facebook.com/watch/?v=1")
        // a redirect that ends on the login page
        respond("", 302, "Location" to "/login/?next=x")
        respond("<html></html>")
        val redirected = resolve(FacebookExtractor(), "https://www.facebook.com/watch/?v=2")
        // Instagram's wall is a redirect to /accounts/login/, followed by an empty JSON body.
        respond("", 302, "Location" to "/accounts/login/")
        respond("{}")
        val instagram = resolve(InstagramApiExtractor(), "https://www.instagram.com/p/ABC/")
        for (datas in listOf(form, redirected, instagram)) {
            assertTrue(datas.needLogin)
            assertFalse(datas.isSuccess)
            assertTrue(datas.downloadOptions.isEmpty())
        }
    }

    @Test
    fun httpErrors() {
        // A dispatcher replaces the queue, so every request gets 500 however many an extractor
        // makes.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        // Facebook and Instagram report a failed status as a login wall.
        assertTrue(resolve(FacebookExtractor(), "https://www.facebook.com/watch/?v=1").needLogin)
        assertTrue(resolve(InstagramApiExtractor(), "https://www.instagram.com/p/ABC/").needLogin)
        // For these extractors a 500 is a plain failure; only isSuccess and the empty options are
        // checked.
        val others = listOf(
            DailymotionExtractor() to "https://www.dailymotion.com/video/x8abc",
            ImgurExtractor() to "https://imgur.com/gallery/abc",
            NaverExtractor() to "https://tv.naver.com/v/123",
            IzleseneExtractor() to "https://www.izlesene.com/video/t/123",
            VimeoSource() to "https://vimeo.com/123",
            VliveSource() to "https://www.vlive.tv/video/123",
        )
        for ((extractor, url) in others) {
            val datas = resolve(extractor, url)
            assertFalse(url, datas.isSuccess)
            assertTrue(url, datas.downloadOptions.isEmpty())
        }
    }

    @Test
    fun pagesWithoutMedia() {
        // Has a <title> but no markup any extractor reads media from.
        val page = "<html><head><title>Nothing here</title></head><body><p>text</p></body></html>"
        respond(page)
        val imgur = resolve(ImgurExtractor(), "https://imgur.com/gallery/abc")
        respond(page)
        val izlesene = resolve(IzleseneExtractor(), "https://www.izlesene.com/video/t/123")
        assertFalse(imgur.isSuccess)
        assertFalse(izlesene.isSuccess)
        // Facebook parses the page to the end, so it succeeds with no options.
        respond(page)
        val facebook = resolve(FacebookExtractor(), "https://www.facebook.com/watch/?v=1")
        assertTrue(facebook.isSuccess)
        // With no og:title on the page, the title falls back to the <title> element.
        assertEquals("Nothing here", facebook.title)
        for (datas in listOf(imgur, izlesene, facebook)) assertTrue(datas.downloadOptions.isEmpty())
    }
}
