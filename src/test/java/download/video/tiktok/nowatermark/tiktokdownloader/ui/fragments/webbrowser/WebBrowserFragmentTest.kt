/*
 * Drives WebBrowserFragment inside a MainActivity built by Robolectric, with LocalServerTest's
 * local server counting requests. The first test puts a DownloadEntity in DownloadManager's global
 * list and expects extraction for its page URL to open the stored file in Media3PlayerActivity
 * with no request sent. The second expects the JavaScript bridge to drop calls without the
 * fragment's bridgeKey and to keep only well-formed options. The third expects intent links with
 * no matching app to be consumed without loading anything new. The shared entity is removed after
 * each test, so the global list does not carry it into other tests.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

import android.os.Looper
import android.webkit.WebView
import app.data.DownloadEntity
import app.data.DownloadManager
import app.download.MediaCategory
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.Media3PlayerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The second browser: a link whose file is already downloaded opens that file, no extraction; the page bridge. */
class WebBrowserFragmentTest : LocalServerTest() {
    private val entity = DownloadEntity()
    private val activity by lazy { Robolectric.buildActivity(MainActivity::class.java).setup().get() }

    @After
    fun forget() {
        DownloadManager.downloadedItems.remove(entity)
    }

    private fun open(): WebBrowserFragment {
        // The analytics wrapper gets its Firebase instance before the fragment is added, so it is
        // in place by the time the fragment starts.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        val browser = WebBrowserFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, browser).commitNow()
        return browser
    }

    @Test
    fun anAlreadyDownloadedLinkOpensItsFile() {
        val browser = open()
        val file = File(activity.filesDir, "clip.mp4").apply { writeText("video") }
        entity.apply {
            pageUrl = "https://www.tiktok.com/@someone/video/1"; filePath = file.path; storageType = 1
            fileTypeId = MediaCategory.VIDEO.fileType.typeId; title = "clip"; fileName = "clip.mp4"
        }
        DownloadManager.downloadedItems += entity

        // Called with exactly the stored entity's pageUrl. The assertions expect the player to
        // open on its filePath, passed as the "uri" extra, and the server's request count to stay
        // 0.
        browser.startExtractDownloadOptions(entity.pageUrl)

        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Media3PlayerActivity::class.java.name, started.component?.className)
        assertEquals(file.path, started.getStringExtra("uri"))
        assertEquals(0, server.requestCount)
    }

    @Test
    fun thePageBridgeTakesOnlyTheAppsOwnCallsAndSkipsABrokenOption() {
        val browser = open()
        val web = browser.requireView().findViewById<WebView>(R.id.web_view_browser)
        // Finishing a page and then idling one second lets the fragment load its options script as
        // a javascript URL. That URL must pass the fragment's bridgeKey as the first argument of
        // resetAndAddDownloadOptions.
        shadowOf(web).webViewClient.onPageFinished(web, "https://videos.example.com/watch/1")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(shadowOf(web).lastLoadedUrl.contains("resetAndAddDownloadOptions('${browser.bridgeKey}',"))
        val video = MediaCategory.VIDEO.fileType.typeId
        val bridge = browser.JsBridge(activity)
        // An empty key makes the bridge ignore the call, so nothing is added even though the
        // option "url,title,typeId" is well formed.
        bridge.startDownloadWithDownloadOptions("", "https://videos.example.com/watch/1", "https://other.example.net/v.mp4,Clip,$video", "Clip", "")
        assertTrue(browser.downloadDatas.items.isEmpty())
        // With the right key, the test expects the '|'-separated options to be read one by one.
        // "broken" has none of the comma fields and is skipped, leaving exactly one item with the
        // cdn URL.
        bridge.startDownloadWithDownloadOptions(browser.bridgeKey, "https://videos.example.com/watch/1", "https://cdn.example.com/v.mp4,Clip,$video|broken", "Clip", "")
        assertEquals(listOf("https://cdn.example.com/v.mp4"), browser.downloadDatas.items.map { it.downloadUrl })
    }

    @Test
    fun anIntentLinkWithNoAppLoadsOnlyAWebFallback() {
        val web = open().requireView().findViewById<WebView>(R.id.web_view_browser)
        val shown = shadowOf(web).lastLoadedUrl
        val client = shadowOf(web).webViewClient
        // A package that is not installed still makes the client return true, so the WebView
        // itself never tries the intent URL.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=app;package=none.example;end"))
        // Here the fallback is a javascript: URL, which is not loaded. The last loaded URL stays
        // the page shown when the fragment opened.
        assertTrue(client.shouldOverrideUrlLoading(web, "intent://open#Intent;scheme=app;package=none.example;S.browser_fallback_url=javascript%3Avoid(0);end"))
        assertEquals(shown, shadowOf(web).lastLoadedUrl)
    }
}
