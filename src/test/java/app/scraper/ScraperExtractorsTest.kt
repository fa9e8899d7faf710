/*
 * Gives each scraper a minimal page in the shape it parses, plus a second reply for those that
 * fetch a media list, then checks the options, ids, titles and durations it builds. assertCover
 * holds the rule all of them share: success, with video options first and the cover image last.
 * Where an extractor makes a second request, the recorded requests are read back to check the path
 * it followed and any cookie it carried.
 */
package app.scraper

import app.download.DownloadDatas
import app.download.MediaCategory
import app.download.UrlItem
import app.downloader.Downloader
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One page of the shape each extractor parses, served locally; checks the options it returns. */
class ScraperExtractorsTest : LocalServerTest() {
    /**
     * Open Graph title and cover image, shared by the pages that take their title and cover from
     * meta tags.
     */
    private val og = """<meta property="og:title" content="T"><meta property="og:image" content="https://img.example/c.jpg">"""

    private fun resolve(extractor: Downloader, url: String): DownloadDatas = runBlocking { extractor.resolve(UrlItem(url), false) }

    // label, url, fileExt of each option; the last one is the cover photo
    private fun DownloadDatas.summary() = downloadOptions.map { Triple(it.label, it.downloadUrl, it.fileExt) }

    private fun assertCover(datas: DownloadDatas) {
        assertTrue(datas.isSuccess)
        val cover = datas.downloadOptions.last()
        assertEquals(MediaCategory.IMAGE.fileType, cover.fileType)
        assertEquals("https://img.example/c.jpg", cover.downloadUrl)
        // dropLast(1) leaves only the video options, and each of them must be a video.
        assertTrue(datas.downloadOptions.dropLast(1).all { it.fileType == MediaCategory.VIDEO.fileType })
    }

    @Test
    fun redTube() {
        // The hls entry is skipped; only the mp4 definition's URL is requested next, at
        // /media/mp4?s=1.
        respond("""<script>playervars: {"image_url":"https://img.example/c.jpg","video_title":"T","video_duration":125,
            "mediaDefinitions":[{"format":"hls","videoUrl":"https://www.redtube.com/hls"},{"format":"mp4","videoUrl":"https://www.redtube.com/media/mp4?s=1"}]},
            viewUrl: "x"</script>""")
        // The list reply: quality 720 becomes the label 720p.
        respond("""[{"videoUrl":"https://cdn.example/v720.mp4","quality":"720"}]""")
        val datas = resolve(RedTubeProvider(), "https://www.redtube.com/12345")
        assertCover(datas)
        assertEquals(listOf(Triple("720p", "https://cdn.example/v720.mp4", "mp4"), Triple("Video Cover Photo", "https://img.example/c.jpg", "jpg")), datas.summary())
        // webId is the last path segment of the URL; 125 seconds is stored as 125000 ms and
        // formatted as 02:05, two minutes and five seconds.
        assertEquals("12345", datas.webId)
        assertEquals(125000, datas.duration)
        assertEquals("02:05", datas.durationStr)
        server.takeRequest()
        assertEquals("/media/mp4?s=1", server.takeRequest().path)
    }

    @Test
    fun thumbzilla() {
        // The cover comes from the mainImage img, and the option URL from the data-quality
        // attribute of the quality link.
        respond("""<html><head><title>T</title></head><body><img class="mainImage" src="https://img.example/c.jpg">
            <a class="qualityButton" data-quality="https://cdn.example/v480.mp4">480p</a></body></html>""")
        val datas = resolve(ThumbzillaProvider(), "https://www.thumbzilla.com/video/abc123/title")
        assertCover(datas)
        assertEquals(Triple("480p", "https://cdn.example/v480.mp4", "mp4"), datas.summary()[0])
        assertEquals("T", datas.title)
        // webId is the path segment after /video/.
        assertEquals("abc123", datas.webId)
    }

    @Test
    fun pornhub() {
        // The mp4 URL has JSON-escaped slashes; the request path checked below shows they are
        // unescaped before the fetch.
        respond("""<html><head>$og</head><script>var flashvars = {"mediaDefinitions":[{"format":"hls","videoUrl":"x"},
            {"format":"mp4","videoUrl":"https:\/\/www.pornhub.com\/video\/get_media?s=1"}]};</script></html>""")
        respond("""[{"videoUrl":"https://cdn.example/v.mp4","quality":"1080"}]""")
        val datas = resolve(PornhubSource(), "https://www.pornhub.com/view_video.php?viewkey=ph1")
        assertCover(datas)
        assertEquals(Triple("1080p", "https://cdn.example/v.mp4", "mp4"), datas.summary()[0])
        // webId comes from the viewkey query value.
        assertEquals("ph1", datas.webId)
        server.takeRequest()
        assertEquals("/video/get_media?s=1", server.takeRequest().path)
    }

    @Test
    fun eporner() {
        // The label is cut from the link text MP4, 720p (40 MB) between the comma and the
        // parenthesis, with its spaces kept; the relative href is resolved against the site's
        // origin.
        respond("""<html><head>$og</head><body><div class="dloaddivcol"><a href="/dload/abc/720/v.mp4">MP4, 720p (40 MB)</a></div></body></html>""")
        val datas = resolve(EpornerSource(), "https://www.eporner.com/video-abc/t/")
        assertCover(datas)
        assertEquals(Triple(" 720p ", "https://www.eporner.com/dload/abc/720/v.mp4", "mp4"), datas.summary()[0])
        // One video option plus the cover.
        assertEquals(2, datas.downloadOptions.size)
    }

    @Test
    fun xHamster() {
        respond("""<script>window.initials={"videoEntity":{"thumbBig":"https://img.example/c.jpg","title":"T","id":"777","duration":95},
            "xplayerSettings":{"sources":{"standard":{"mp4":[{"url":"https://cdn.example/v.mp4","label":"720p"},{"url":"https://cdn.example/v.m3u8","label":"auto"}]}}}};</script>""")
        val datas = resolve(XHamsterExtractor(), "https://xhamster.com/videos/t-777")
        assertCover(datas)
        assertEquals(Triple("720p", "https://cdn.example/v.mp4", "mp4"), datas.summary()[0])
        assertEquals(2, datas.downloadOptions.size)
        assertEquals("777", datas.webId)
        // 95 seconds formats as 01:35.
        assertEquals("01:35", datas.durationStr)
    }

    @Test
    fun xVideos() {
        // Only og:title is given; the cover comes from setThumbUrl.
        respond("""<html><head><meta property="og:title" content="T"></head><script>html5player.setVideoUrlHigh('https://cdn.example/high.mp4');
            html5player.setVideoUrlLow('https://cdn.example/low.mp4');html5player.setThumbUrl('https://img.example/c.jpg');</script></html>""")
        val datas = resolve(XVideosParser(), "https://www.xvideos.com/video123/name?x=1")
        assertCover(datas)
        assertEquals(listOf("High Quality", "Low Quality", "Video Cover Photo"), datas.downloadOptions.map { it.label })
        assertEquals("https://cdn.example/high.mp4", datas.downloadOptions[0].downloadUrl)
        // webId is the digits after video in the first path segment, and the page request drops
        // the ?x=1 query.
        assertEquals("123", datas.webId)
        assertEquals("/video123/name", server.takeRequest().path)
    }

    @Test
    fun xnxx() {
        // The page sets Low before High, yet the options list High first.
        respond("""<html><head>$og</head><script>html5player.setVideoUrlLow('https://cdn.example/low.mp4');
            html5player.setVideoUrlHigh('https://cdn.example/high.mp4');</script></html>""")
        val datas = resolve(XnxxExtractor(), "https://www.xnxx.com/video-1a2b/title")
        assertCover(datas)
        assertEquals(listOf(Triple("High Quality", "https://cdn.example/high.mp4", "mp4"), Triple("Low Quality", "https://cdn.example/low.mp4", "mp4")),
            datas.summary().take(2))
    }

    @Test
    fun youJizz() {
        // Protocol-relative filenames get an https: prefix, the m3u8 entry is dropped, and the
        // label 720 gets no p suffix.
        respond("""<html><head>$og</head><script>var dataEncodings = [{"filename":"//cdn.example/v720.mp4?h=1","name":"720"},
            {"filename":"//cdn.example/v.m3u8","name":"auto"}];</script></html>""")
        val datas = resolve(YouJizzParser(), "https://www.youjizz.com/videos/t-1.html")
        assertCover(datas)
        assertEquals(Triple("720", "https://cdn.example/v720.mp4?h=1", "mp4"), datas.summary()[0])
        assertEquals(2, datas.downloadOptions.size)
    }

    @Test
    fun youPorn() {
        respond("""<html><head>$og</head><script>page_params.video = {"mediaDefinitions":[{"format":"hls","videoUrl":"x"},
            {"format":"mp4","videoUrl":"https:\/\/www.youporn.com\/api\/video\/media_definitions\/16001\/?s=1"}]};</script></html>""", 200,
            "Set-Cookie" to "sid=abc; Path=/")
        respond("""[{"videoUrl":"https://cdn.example/v720.mp4?t=1","quality":"720"}]""")
        val datas = resolve(YouPornParser(), "https://www.youporn.com/watch/16001/title/")
        assertCover(datas)
        assertEquals(Triple("720p", "https://cdn.example/v720.mp4?t=1", "mp4"), datas.summary()[0])
        assertEquals(listOf("T", "16001"), listOf(datas.title, datas.webId))
        assertTrue(datas.downloadOptions[0].requestHeaders.getString("Cookie").startsWith("sid=abc"))
        server.takeRequest()
        val listRequest = server.takeRequest()
        assertEquals("/api/video/media_definitions/16001/?s=1", listRequest.path)
        assertTrue(listRequest.getHeader("Cookie")!!.startsWith("sid=abc"))
    }
}
