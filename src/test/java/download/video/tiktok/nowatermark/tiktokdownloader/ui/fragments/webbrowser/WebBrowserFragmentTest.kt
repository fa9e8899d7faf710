package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.MediaCategory
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The second browser: a link whose file is already downloaded opens that file, no extraction. */
class WebBrowserFragmentTest : LocalServerTest() {
    private val entity = DownloadEntity()

    @After
    fun forget() {
        DownloadManager.downloadedItems.remove(entity)
    }

    @Test
    fun anAlreadyDownloadedLinkOpensItsFile() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        val browser = WebBrowserFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, browser).commitNow()
        val file = File(activity.filesDir, "clip.mp4").apply { writeText("video") }
        entity.apply {
            pageUrl = "https://www.tiktok.com/@someone/video/1"; filePath = file.path; storageType = 1
            fileTypeId = MediaCategory.VIDEO.fileType.typeId; title = "clip"; fileName = "clip.mp4"
        }
        DownloadManager.downloadedItems += entity

        browser.startExtractDownloadOptions(entity.pageUrl)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Media3PlayerActivity::class.java.name, started.component?.className)
        assertEquals(file.path, started.getStringExtra("uri"))
        assertEquals(0, server.requestCount)
    }
}
