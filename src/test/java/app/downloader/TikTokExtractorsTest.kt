/*
 * Checks four TikTok extractors against replies from the local test server, with each test queuing
 * its replies in the order the extractor asks for them. The page extractor sends a HEAD request,
 * then reads the page's embedded JSON. Each of the three form services first fetches a page
 * holding a form, then POSTs the video link together with the form's fields and parses the reply.
 * After resolving, each test reads back the recorded requests in order to check paths, cookies and
 * POST bodies.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.MediaCategory
import app.download.UrlItem
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The TikTok page extractor and the three form services, each against pages served locally. */
class TikTokExtractorsTest : LocalServerTest() {
    /**
     * The ?lang=en query is dropped before use: the page request path and every encoded url field
     * below lack it.
     */
    private val videoUrl = "https://www.tiktok.com/@user/video/123?lang=en"

    /**
     * Resolves inside runBlocking, so the asserts run only after every request has finished; every
     * test here passes false as the second argument.
     */
    private fun resolve(extractor: Downloader): DownloadDatas = runBlocking { extractor.resolve(UrlItem(videoUrl), false) }

    /**
     * Reduces each option to label, link and file type, so a whole option list can be compared in
     * one assert.
     */
    private fun DownloadDatas.summary() = downloadOptions.map { Triple(it.label, it.downloadUrl, it.fileType) }

    @Test
    fun customExtractorReadsThePageJson() {
        // Answers the HEAD request; its cookie must come back on the following page request, which
        // the end of the test checks.
        respond("", 200, "Set-Cookie" to "sid=abc")
        // Only pageProps.itemInfo.itemStruct supplies the checked values; the video label is built
        // from width and height, giving 576x1024.
        respond("""<script id="__NEXT_DATA__">{"props":{"initialProps":{"a":1},"pageProps":{"itemInfo":{"itemStruct":{
            "author":{"uniqueId":"user"},"desc":"my clip","music":{"playUrl":"https://cdn.example/a.mp3"},
            "video":{"downloadAddr":"https://cdn.example/v.mp4","width":576,"height":1024,"duration":15,"cover":"https://cdn.example/c.webp"}}}}}}</script>""")
        val datas = resolve(CustomExtractor())
        assertTrue(datas.isSuccess)
        assertEquals(listOf(
            Triple("MP4 Original - 576x1024", "https://cdn.example/v.mp4", MediaCategory.VIDEO.fileType),
            Triple("Music", "https://cdn.example/a.mp3", MediaCategory.AUDIO.fileType),
            Triple("Video Cover Photo", "https://cdn.example/c.webp", MediaCategory.IMAGE.fileType)), datas.summary())
        val video = datas.downloadOptions[0]
        assertEquals("576x1024", video.resolution)
        assertEquals("https://www.tiktok.com/", video.requestHeaders.getString("Referer"))
        // webId joins uniqueId and the id from the URL into user_123; the 15-second duration is
        // held as 15000 milliseconds and shown as 00:15.
        assertEquals(listOf("user_123", "my clip", "https://cdn.example/c.webp", 15000), listOf(datas.webId, datas.title, datas.imageUrl, datas.duration))
        assertEquals("00:15", datas.durationStr)
        assertEquals("HEAD", server.takeRequest().method)
        val page = server.takeRequest()
        assertEquals("/@user/video/123", page.path)
        assertTrue(page.getHeader("Cookie")!!.startsWith("sid=abc"))
    }

    @Test
    fun tikTokExtractorPostsTheMusicallyDownForm() {
        // The link field is empty here, but the POST below sends it filled with the video URL; a
        // url field comes first and tok=t1 follows in page order.
        respond("""<form id="submit-form"><input name="tok" value="t1"><input name="link" value=""></form>""", 200, "Set-Cookie" to "s=1")
        // Only the two MP4 links become options and the MP3 link is dropped; the relative
        // /dl/v2.mp4 is resolved against the service's origin.
        respond("""<img class="responsive-img" src="https://cdn.example/c.jpg"><div class="col s12 l8">
            <a class="waves-effect" href="https://cdn.example/v1.mp4">Download MP4 Now</a>
            <a class="waves-effect" href="/dl/v2.mp4">Download MP4 HD</a>
            <a class="waves-effect" href="https://cdn.example/a.mp3">Download MP3</a></div>""")
        val datas = resolve(TikTokExtractor())
        assertTrue(datas.isSuccess)
        assertEquals(listOf(
            Triple("MP4 - No Watermark 01", "https://cdn.example/v1.mp4", MediaCategory.VIDEO.fileType),
            Triple("MP4 - No Watermark 02", "https://musicaldown.com/dl/v2.mp4", MediaCategory.VIDEO.fileType)), datas.summary())
        // No cover option is added; the img src is carried on the first option instead.
        assertEquals("https://cdn.example/c.jpg", datas.downloadOptions[0].imageUrl)
        assertEquals(listOf("user_123", "@user 123"), listOf(datas.webId, datas.title))
        // The first recorded request fetched the form page.
        server.takeRequest()
        val post = server.takeRequest()
        assertEquals("/download", post.path)
        assertTrue(post.getHeader("Cookie")!!.startsWith("s=1"))
        val url = "https%3A%2F%2Fwww.tiktok.com%2F%40user%2Fvideo%2F123"
        assertEquals("url=$url&tok=t1&link=$url", post.body.readUtf8())
    }

    @Test
    fun tikmateExtractorReadsTheJsonHtml() {
        // The q input has no value and is absent from the POST body checked below, which holds
        // only url and token.
        respond("""<form id="get_video"><input type="hidden" name="token" value="tk"><input name="q"></form>""")
        // The reply is JSON whose data field holds HTML: the title comes from the middle block's
        // span, and the Share link produces no option.
        respond("""{"data":"<div class='videotikmate-middle'><p><span>Nice clip</span></p></div><div class='videotikmate-right'>
            <a class='abutton' href='/download/x.mp4'><span><span>Download Server 01</span></span></a>
            <a class='abutton' href='https://share.example/'><span><span>Share</span></span></a></div>"}""")
        val datas = resolve(TikmateExtractor())
        assertTrue(datas.isSuccess)
        assertEquals(listOf(Triple("MP4 - No Watermark 01", "https://tikmate.app/download/x.mp4", MediaCategory.VIDEO.fileType)), datas.summary())
        // This service reports the bare id 123 as webId, not user_123.
        assertEquals(listOf("123", "Nice clip"), listOf(datas.webId, datas.title))
        server.takeRequest()
        val post = server.takeRequest()
        assertEquals("/abc.php", post.path)
        assertEquals("url=https%3A%2F%2Fwww.tiktok.com%2F%40user%2Fvideo%2F123&token=tk", post.body.readUtf8())
    }

    @Test
    fun ttDownloaderExtractorKeepsTheNoWatermarkResult() {
        respond("""<form class="relative"><input type="hidden" name="token" value="tk"></form>""")
        // Of the two results, only the one whose size reads No Watermark is kept, so the
        // watermarked link is dropped.
        respond("""<div class="result"><div class="size">Watermark</div><a class="download-link" href="https://cdn.example/w.mp4">a</a></div>
            <div class="result"><div class="size">No Watermark</div><a class="download-link" href="https://cdn.example/x.mp4">b</a></div>""")
        val datas = resolve(TtDownloaderExtractor())
        assertTrue(datas.isSuccess)
        assertEquals(listOf(Triple("MP4 - No Watermark 01", "https://cdn.example/x.mp4", MediaCategory.VIDEO.fileType)), datas.summary())
        assertEquals(listOf("123", "@user 123"), listOf(datas.webId, datas.title))
        server.takeRequest()
        // The token form is posted to /req/.
        assertEquals("/req/", server.takeRequest().path)
    }
}
