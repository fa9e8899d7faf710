/*
 * Checks the link and name helpers of DownloadUtils and the path from a saved record to the
 * player. detectSourceType maps a link to its site info, and getSourceByName maps an extractor
 * name to an extractor. The third test combines both with AppConfig.sourceExtractors, a per-site
 * comma-separated list of extractor names, then resolves a locally served page. The last test
 * follows openFile to the activity it starts and builds that activity from the captured intent.
 */
package app.download.utils

import android.app.Activity
import app.config.AppConfig
import app.data.DownloadEntity
import app.download.MediaCategory
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import app.download.SiteId
import app.download.UrlItem
import app.downloader.SiteDownloader
import app.downloader.TikTokExtractor
import app.testing.LocalServerTest
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DownloadUtilsTest : LocalServerTest() {

    @Test
    fun detectsTheSiteOfALink() {
        // Short hosts and full hosts alike; each one must map to its site's siteInfo.
        val links = mapOf(
            "https://twitter.com/u/status/1" to SiteId.TWITTER,
            "https://www.instagram.com/p/abc/" to SiteId.INSTAGRAM,
            "https://pin.it/xyz" to SiteId.PINTEREST,
            "https://vm.tiktok.com/ZM1/" to SiteId.TIKTOK,
            "https://dai.ly/x8" to SiteId.DAILYMOTION,
            "https://fb.watch/a/" to SiteId.FACEBOOK,
            "https://vimeo.com/1" to SiteId.VIMEO,
            "https://www.xvideos.com/video1/x" to SiteId.XVIDEOS,
            "https://tv.naver.com/v/1" to SiteId.NAVER,
            "https://www.izlesene.com/video/x/1" to SiteId.IZLESENE,
            "https://likee.video/@u/video/1" to SiteId.LIKEE,
            "https://www.tumblr.com/u/1" to SiteId.TUMBLR,
        )
        for ((link, site) in links) {
            // The link is passed as the assertion message, so a failure names the entry that
            // broke.
            assertEquals(link, site.siteInfo, DownloadUtils.detectSourceType(link))
        }
        // A host that belongs to no site gives null.
        assertNull(DownloadUtils.detectSourceType("https://example.org/video.mp4"))
        // A known host without a scheme also gives null.
        assertNull(DownloadUtils.detectSourceType("tiktok.com/@u/video/1"))
    }

    @Test
    fun everyExtractorNameReachesTheExtractorOfThatSite() {
        // Takes the names of every site that has an extractor; the test expects at least 43 of
        // them.
        val names = SiteId.values().map { it.siteInfo.name }
            .filter { DownloadUtils.getSourceByName(it) != null }
        assertTrue(names.size >= 43)
        for (name in names) {
            // The name is lowercased and padded with spaces, so the lookup must trim and ignore
            // case.
            val extractor = DownloadUtils.getSourceByName(" ${name.lowercase()} ")!!
            // The Izlesene page extractor names itself after the Naver site it shares a format with.
            if (name != "IZLESENE") assertEquals(name, extractor.source.name)
        }
        // An unknown name gives null rather than an exception.
        assertNull(DownloadUtils.getSourceByName("NO_SUCH_SITE"))
    }

    @Test
    fun aSharedLinkIsExtractedByTheConfiguredExtractorsInOrder() = runBlocking {
        // VK is configured with two extractors, and the split keeps their order.
        AppConfig.sourceExtractors["VK"] = "MUSICALLYDOWN, VK"
        val link = "https://vk.com/video-1_2"
        val site = DownloadUtils.detectSourceType(link)!!
        // "MUSICALLYDOWN, VK" splits to two trimmed names, which resolve to a TikTokExtractor and
        // then a SiteDownloader.
        val extractors = AppConfig.getSourceExtractors(site.name).split(",")
            .map { DownloadUtils.getSourceByName(it.trim())!! }
        assertTrue(extractors[0] is TikTokExtractor)
        assertTrue(extractors[1] is SiteDownloader)

        // The og tags carry relative paths, and the <video> tag repeats the og:video path.
        respond("""<html><head><meta property="og:title" content="Clip"><meta property="og:image" content="/c.jpg">
            <meta property="og:video" content="/v/clip.mp4"></head><body><video src="/v/clip.mp4"></video></body></html>""")
        // The second UrlItem argument comes back as the request's Cookie header, which is checked
        // below.
        val result = extractors[1].resolve(UrlItem(link, "sid=1"), false)
        assertTrue(result.isSuccess)
        assertEquals("Clip", result.title)
        // The og:video path and the <video> src are the same, and together they give one option.
        assertEquals(1, result.downloadOptions.size)
        // The relative path is resolved against the link's host, not the local server's.
        assertEquals("https://vk.com/v/clip.mp4", result.downloadOptions[0].downloadUrl)
        assertTrue(result.downloadOptions[0].fileType.isVideo)
        assertEquals("sid=1", server.takeRequest().getHeader("Cookie"))
    }

    @Test
    fun aDownloadedVideoPlaysInTheMediaPlayer() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        // Sixteen bytes are enough; only the URI handed to the player is checked, not playback.
        val video = File(activity.filesDir, "clip.mp4").apply { writeBytes(ByteArray(16)) }
        val entity = DownloadEntity().apply {
            title = "clip"
            filePath = video.path
            storageType = 1
            fileTypeId = MediaCategory.VIDEO.fileType.typeId
        }
        DownloadUtils.openFile(entity, activity, "Test")
        // Robolectric records the started intent instead of launching it.
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Media3PlayerActivity::class.java.name, intent.component!!.className)
        // Building the player from that intent checks that the title and the media item reach it
        // through the extras.
        val player = Robolectric.buildActivity(Media3PlayerActivity::class.java, intent).setup().get()
        assertEquals("clip", player.findViewById<android.widget.TextView>(
            download.video.tiktok.nowatermark.tiktokdownloader.R.id.textViewVideoTitle)!!.text)
        val exo = player.findViewById<androidx.media3.ui.PlayerView>(
            download.video.tiktok.nowatermark.tiktokdownloader.R.id.media3PlayerView)!!.player!!
        assertEquals(video.path, exo.currentMediaItem!!.localConfiguration!!.uri.toString())
    }
}
