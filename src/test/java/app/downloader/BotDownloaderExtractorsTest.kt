/*
 * Serves the two pages of a form-based download site locally: a first page with a CSRF token in a
 * hidden input, then the result page that both extractors parse. The shared result HTML holds a
 * main video, a preview image and a table of two links. assertOptions checks that only the mp4 and
 * jpg entries become options, in page order. The Pinterest test puts a short-link redirect before
 * the form, and both tests read back the recorded requests to check paths and the posted form
 * body.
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

/** The form site behind MediaScraper (through Likee) and its Pinterest copy, served locally. */
class BotDownloaderExtractorsTest : LocalServerTest() {
    /**
     * Four links: the table's second one ends in .html and must yield no option, leaving three.
     */
    private val result = """<div class="down_file_container"><h3>A title</h3><span>HD</span>
        <a id="main_down_btn" href="https://cdn.example/v.mp4">Download</a></div>
        <div class="container"><div class="preview_box"><a class="download_button" href="https://cdn.example/p.jpg">Image</a></div></div>
        <div class="table-responsive"><table><tbody><tr><td>SD</td><td><a class="table_down_btn" href="https://cdn.example/s.mp4">go</a></td></tr>
        <tr><td>Page</td><td><a class="table_down_btn" href="https://cdn.example/s.html">go</a></td></tr></tbody></table></div>"""

    /**
     * Reduces each option to label, URL and file type for one list comparison.
     */
    private fun DownloadDatas.summary() = downloadOptions.map { Triple(it.label, it.downloadUrl, it.fileType) }

    private fun assertOptions(datas: DownloadDatas) {
        assertTrue(datas.isSuccess)
        assertEquals(listOf(
            Triple("HD", "https://cdn.example/v.mp4", MediaCategory.VIDEO.fileType),
            Triple("Image", "https://cdn.example/p.jpg", MediaCategory.IMAGE.fileType),
            Triple("SD", "https://cdn.example/s.mp4", MediaCategory.VIDEO.fileType)), datas.summary())
        // the image becomes the video's thumbnail
        assertEquals("https://cdn.example/p.jpg", datas.downloadOptions[0].imageUrl)
        assertEquals("https://cdn.example/p.jpg", datas.imageUrl)
    }

    @Test
    fun likeeThroughMediaScraper() {
        // The token and the cookie come from this first response, and the POST must echo both.
        respond("""<input type="hidden" name="csrfmiddlewaretoken" value="tok1">""", 200, "Set-Cookie" to "csrftoken=c1")
        respond(result)
        // The ?lang=en query is dropped from the posted link, and 987 from the path becomes the
        // webId.
        val datas = runBlocking { LikeeExtractor().resolve(UrlItem("https://likee.video/@u/video/987?lang=en"), false) }
        assertOptions(datas)
        assertEquals(listOf("987", "A title"), listOf(datas.webId, datas.title))
        assertEquals("/", server.takeRequest().path)
        val post = server.takeRequest()
        assertEquals("POST", post.method)
        assertTrue(post.getHeader("Cookie")!!.startsWith("csrftoken=c1"))
        // The form body is URL-encoded: the link without its query, then the token, then the
        // watermark flag.
        assertEquals("download=https%3A%2F%2Flikee.video%2F%40u%2Fvideo%2F987&csrfmiddlewaretoken=tok1&is_watermark=True", post.body.readUtf8())
    }

    @Test
    fun pinterestResolvesTheShortLinkFirst() {
        // The short link redirects to the pin path; 777 from "my-pin-777" becomes the webId and
        // gives the title pin_777.
        respond("", 302, "Location" to "/pin/my-pin-777/sent/?invite_code=abc")
        respond("")
        respond("""<input type="hidden" name="csrfmiddlewaretoken" value="tok2">""")
        respond(result)
        val datas = runBlocking { PinterestExtractor().resolve(UrlItem("https://pin.it/xyz"), false) }
        assertOptions(datas)
        assertEquals(listOf("777", "pin_777"), listOf(datas.webId, datas.title))
        assertEquals("/xyz", server.takeRequest().path)
        assertEquals("/pin/my-pin-777/sent/?invite_code=abc", server.takeRequest().path)
        assertEquals("/pinterest-video-downloader", server.takeRequest().path)
        val post = server.takeRequest()
        assertEquals("/pinterest-video-downloader", post.path)
        // The posted link stops at /pin/my-pin-777/, without "/sent/" and the invite query.
        assertTrue(post.body.readUtf8().endsWith("%2Fpin%2Fmy-pin-777%2F&csrfmiddlewaretoken=tok2"))
    }
}
