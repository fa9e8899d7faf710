/*
 * Serves one page or JSON of the shape each extractor parses and compares the options it returns,
 * as label, URL, extension and resolution, plus title, id and duration. Most tests queue responses
 * in request order and then read the recorded requests to check the paths the extractor built from
 * the link. Dailymotion uses a path-routing dispatcher instead, because it fetches metadata, a
 * manifest and a HEAD per variant. Naver and Vlive share one play-API body and one set of checks.
 */
package app.downloader

import app.download.DownloadDatas
import app.download.MediaCategory
import app.download.UrlItem
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** One page or JSON of the shape each extractor parses, served locally; checks the options it returns. */
class SiteExtractorsTest : LocalServerTest() {
    /**
     * The file types the options are compared against.
     */
    private val video = MediaCategory.VIDEO.fileType
    private val image = MediaCategory.IMAGE.fileType

    private fun resolve(extractor: Downloader, url: String): DownloadDatas = runBlocking { extractor.resolve(UrlItem(url), false) }

    // label, url, fileExt, resolution of each option
    private fun DownloadDatas.summary() = downloadOptions.map { listOf(it.label, it.downloadUrl, it.fileExt, it.resolution) }

    // The play API JSON that both Naver and Vlive read.
    private val naverPlayJson = """{"meta":{"subject":"S","contentId":"C1","cover":{"source":"https://img.example/c.jpg"}},
        "videos":{"list":[{"source":"https://cdn.example/720.mp4?_lsu=1","duration":90,"encodingOption":{"width":1280,"height":720,"name":"720p"}}]}}"""

    /**
     * The 720p entry becomes a video option with resolution width x height (1280x720), followed by
     * a cover option from meta.cover; duration 90 s becomes 90000 ms, shown as 01:30.
     */
    private fun assertNaverPlay(datas: DownloadDatas) {
        assertTrue(datas.isSuccess)
        assertEquals(listOf(listOf("720p", "https://cdn.example/720.mp4?_lsu=1", "mp4", "1280x720"),
            listOf("Video Cover Photo", "https://img.example/c.jpg", "jpg", "")), datas.summary())
        assertEquals(listOf(video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("S", datas.title)
        assertEquals("C1", datas.webId)
        assertEquals(90000, datas.duration)
        assertEquals("01:30", datas.durationStr)
    }

    @Test
    fun dailymotion() {
        // Routes by path and method, so the order of the metadata, manifest and HEAD requests does
        // not matter.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = when {
                // The ?playlist=x query is dropped; the metadata path uses only the video id
                // x8abc.
                request.path!!.startsWith("/player/metadata/video/x8abc") -> MockResponse().setBody(
                    """{"title":"T","duration":95,"posters":{"120":"https://img.example/120.jpg","720":"https://img.example/720.jpg"},
                    "qualities":{"auto":[{"url":"https://www.dailymotion.com/cdn/manifest.m3u8"}]}}""")
                // Three variants: the first two share 1280x720 and sit next to each other.
                request.path == "/cdn/manifest.m3u8" -> MockResponse().setBody("#EXTM3U\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=1,RESOLUTION=1280x720,NAME=\"720\",PROGRESSIVE-URI=\"https://cdn.example/720.mp4\"\nu1\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=2,RESOLUTION=1280x720,NAME=\"720\",PROGRESSIVE-URI=\"https://cdn.example/720b.mp4\"\nu2\n" +
                    "#EXT-X-STREAM-INF:BANDWIDTH=3,RESOLUTION=640x360,NAME=\"360\",PROGRESSIVE-URI=\"https://cdn.example/360.mp4\"\nu3\n")
                // the size of each variant
                request.method == "HEAD" -> MockResponse().setHeader("Content-Length", "2048")
                else -> MockResponse().setBody("x".repeat(2048))
            }
        }
        val datas = resolve(DailymotionExtractor(), "https://www.dailymotion.com/video/x8abc?playlist=x")
        assertTrue(datas.isSuccess)
        // the adjacent repeat of 1280x720 is skipped
        assertEquals(listOf(listOf("1280x720", "https://cdn.example/720.mp4", "mp4", "1280x720"),
            listOf("640x360", "https://cdn.example/360.mp4", "mp4", "640x360")), datas.summary())
        // Each size comes from the HEAD's Content-Length: 2048 bytes / 1024 = 2.0 KB.
        assertTrue(datas.downloadOptions.all { it.fileType == video && it.fileSize == 2048L && it.fileSizeStr == "2.0 KB" })
        // The 720 poster is picked over the 120 one.
        assertEquals("https://img.example/720.jpg", datas.imageUrl)
        assertEquals("T", datas.title)
        // 95 s becomes 95000 ms, shown as 01:35.
        assertEquals(95000, datas.duration)
        assertEquals("01:35", datas.durationStr)
    }

    @Test
    fun facebook() {
        // The JSON in the script escapes its slashes, and the URLs come out unescaped;
        // message.text wins over og:title as the title.
        respond("""<html><head><meta property="og:title" content="OG"></head><body><script>{"videoId":"123","has_playable_url":true,
            "playable_duration_in_ms":65000,"playable_url":"https:\/\/video.example\/sd.mp4?x=1","playable_url_quality_hd":"https:\/\/video.example\/hd.mp4",
            "preferred_thumbnail":{"image":{"uri":"https:\/\/img.example\/t.jpg"}},"message":{"text":"My clip"},"creation_story":{}}</script></body></html>""")
        val datas = resolve(FacebookExtractor(), "https://m.facebook.com/watch/?v=123")
        assertTrue(datas.isSuccess)
        // HD comes before SD, and the cover comes last.
        assertEquals(listOf(listOf("HD Quality", "https://video.example/hd.mp4", "mp4", ""),
            listOf("SD Quality", "https://video.example/sd.mp4?x=1", "mp4", ""),
            listOf("Video Cover Photo", "https://img.example/t.jpg", "jpg", "")), datas.summary())
        assertEquals(listOf(video, video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("My clip", datas.title)
        assertEquals("123", datas.webId)
        // playable_duration_in_ms is already in milliseconds: 65000 ms shows as 01:05.
        assertEquals(65000, datas.duration)
        assertEquals("01:05", datas.durationStr)
        // The request keeps the link's path and query.
        assertEquals("/watch/?v=123", server.takeRequest().path)
    }

    @Test
    fun imgur() {
        // postDataJSON is a JSON string inside the script; its media entry gives the 640x480
        // label, and og:image becomes the cover.
        respond("""<html><head><meta property="og:image" content="https://i.imgur.com/abc.jpg"></head><body>
            <script>window.postDataJSON="{\"title\":\"Cat\",\"media\":[{\"url\":\"https://i.imgur.com/abc.mp4\",\"width\":640,\"height\":480,\"type\":\"video\"}]}"</script></body></html>""")
        val datas = resolve(ImgurExtractor(), "https://imgur.com/gallery/abc123?x=1")
        assertTrue(datas.isSuccess)
        assertEquals(listOf(listOf("640x480", "https://i.imgur.com/abc.mp4", "mp4", "640x480"),
            listOf("Video Cover Photo", "https://i.imgur.com/abc.jpg", "jpg", "")), datas.summary())
        assertEquals(listOf(video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("Cat", datas.title)
        // The webId is the last path segment without its query.
        assertEquals("abc123", datas.webId)
    }

    @Test
    fun instagramPost() {
        // Of the display_resources, the larger 1080x1350 entry becomes the cover; the video's
        // resolution comes from dimensions.
        respond("""{"graphql":{"shortcode_media":{"__typename":"GraphVideo","id":"111","owner":{"id":"42","username":"u"},"is_video":true,
            "video_url":"https://cdn.example/v.mp4","display_url":"https://cdn.example/d.jpg","dimensions":{"width":1080,"height":1920},
            "display_resources":[{"src":"https://cdn.example/s.jpg","config_width":640,"config_height":800},{"src":"https://cdn.example/l.jpg","config_width":1080,"config_height":1350}],
            "video_duration":12.5,"edge_media_to_caption":{"edges":[{"node":{"text":"Hello"}}]}}}}""")
        val datas = resolve(InstagramApiExtractor(), "https://www.instagram.com/p/ABC/?igsh=x")
        assertTrue(datas.isSuccess)
        assertEquals(listOf(listOf("MP4 - Video1", "https://cdn.example/v.mp4", "mp4", "1080x1920"),
            listOf("Cover Photo - 1080x1350", "https://cdn.example/l.jpg", "jpg", "1080x1350")), datas.summary())
        assertEquals(listOf(video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("111", datas.webId)
        assertEquals("Hello", datas.title)
        // 12.5 s becomes 12000 ms, the fraction dropped, shown as 00:12.
        assertEquals(12000, datas.duration)
        assertEquals("00:12", datas.durationStr)
        // The owner id is kept in the extra data under web_item_user_id.
        assertEquals("42", datas.extraDataJsonObj.getString("web_item_user_id"))
        // The igsh query is dropped and ?__a=1 is appended to the post path.
        assertEquals("/p/ABC/?__a=1", server.takeRequest().path)
    }

    @Test
    fun instagramHighlightShortLink() {
        // The short link redirects to a highlight page; the user JSON is the third response, and
        // the 404 answers the fourth request.
        respond("", 302, "Location" to "/stories/highlights/17890/")
        respond("")
        respond("""{"user":{"id":"42","username":"u"}}""")
        respond("", 404)
        resolve(InstagramApiExtractor(), "https://www.instagram.com/s/abc")
        assertEquals(4, server.requestCount)
        repeat(3) { server.takeRequest() }
        // The highlight id 17890 from the redirect target becomes the reel id.
        assertEquals("/api/v1/feed/reels_media/?reel_ids=highlight:17890", server.takeRequest().path)
    }

    @Test
    fun naver() {
        // videoId and inKey are read from the player script and put into the play URL.
        respond("""<script>var player = {"videoId" : "VID1", "inKey" : "KEY1", "x" : 1}</script>""")
        respond(naverPlayJson)
        assertNaverPlay(resolve(NaverExtractor(), "https://tv.naver.com/v/123"))
        server.takeRequest()
        assertEquals("/rmcnmv/rmcnmv/vod/play/v2.0/VID1?key=KEY1", server.takeRequest().path)
    }

    @Test
    fun izlesene() {
        // Duration 75 is kept as given, yet durationStr shows 01:15.
        respond("""<script>window._videoObj = {"videoTitle":"Title","posterURL":"https://img.example/p.jpg","duration":75,
            "media":{"level":[{"source":"https://cdn.example/720.mp4","value":"720p"}]}};</script>""")
        val datas = resolve(IzleseneExtractor(), "https://www.izlesene.com/video/some-title/10234567")
        assertTrue(datas.isSuccess)
        assertEquals(listOf(listOf("720p", "https://cdn.example/720.mp4", "mp4", ""),
            listOf("Video Cover Photo", "https://img.example/p.jpg", "jpg", "")), datas.summary())
        assertEquals(listOf(video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("Title", datas.title)
        // The webId is the trailing number of the path.
        assertEquals("10234567", datas.webId)
        assertEquals(75, datas.duration)
        assertEquals("01:15", datas.durationStr)
    }

    @Test
    fun vimeo() {
        // The 640 thumb becomes the cover option, with extension jpeg, while imageUrl takes the
        // base thumb.
        respond("""{"video":{"title":"V","duration":62,"thumbs":{"640":"https://i.vimeocdn.com/t_640.jpg","base":"https://i.vimeocdn.com/t"}},
            "request":{"files":{"progressive":[{"url":"https://vod.example/360.mp4","quality":"360p","width":640,"height":360}]}}}""")
        val datas = resolve(VimeoSource(), "https://vimeo.com/76979871?share=copy")
        assertTrue(datas.isSuccess)
        assertEquals(listOf(listOf("360p", "https://vod.example/360.mp4", "mp4", "640x360"),
            listOf("Video Cover Photo", "https://i.vimeocdn.com/t_640.jpg", "jpeg", "")), datas.summary())
        assertEquals(listOf(video, image), datas.downloadOptions.map { it.fileType })
        assertEquals("https://i.vimeocdn.com/t", datas.imageUrl)
        assertEquals("V", datas.title)
        assertEquals(62000, datas.duration)
        assertEquals("01:02", datas.durationStr)
        // The share query is dropped, and the config path is built from the numeric id.
        assertEquals("/video/76979871/config", server.takeRequest().path)
    }

    @Test
    fun vlive() {
        // The cookie set here is sent on the inkey request and stored in the option headers as
        // "s=1;", without the Path attribute.
        respond("""<script>{"vodId":"VOD1","x":1}</script>""", 200, "Set-Cookie" to "s=1; Path=/")
        respond("""{"inkey":"IK"}""")
        respond(naverPlayJson)
        val datas = resolve(VliveSource(), "https://www.vlive.tv/video/12345")
        assertNaverPlay(datas)
        assertEquals("s=1;", datas.downloadOptions[0].requestHeaders.getString("Cookie"))
        server.takeRequest()
        val inkey = server.takeRequest()
        // The inkey path uses the link's numeric id 12345, not the vodId.
        assertTrue(inkey.path!!.startsWith("/globalv-web/vam-web/video/v1.0/vod/12345/inkey?"))
        assertEquals("s=1;", inkey.getHeader("Cookie"))
        // The play URL combines the vodId from the page with the inkey from the JSON.
        assertEquals("/rmcnmv/rmcnmv/vod/play/v2.0/VOD1?key=IK", server.takeRequest().path)
    }
}
