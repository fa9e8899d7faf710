package app.browser

import android.os.Looper
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import app.config.AppConfig
import app.download.HistoryClearedEvent
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The browser tab: media found on a served page reaches the options sheet; history and bookmarks. */
class WebBrowserTest : LocalServerTest() {
    private lateinit var activity: MainActivity
    private lateinit var browser: WebBrowserFragment
    private val db get() = AppDatabase.getInstance(activity)

    @Before
    fun setUp() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        File(activity.cacheDir, "ad_servers.txt").writeText(":::::ads.example.net")
        runBlocking(Dispatchers.IO) { db.browserHistoryDao().deleteAll(); db.browserBookmarkDao().getAll().forEach { db.browserBookmarkDao().delete(it) } }
        browser = WebBrowserFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, browser).commitNow()
    }

    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    private fun <T> io(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun aServedPageWithAVideoOffersItsOptions() {
        respond("""<html><head><title>Clip</title><meta property="og:image" content="https://cdn.example.com/p.jpg"></head>
            <body><video poster="https://cdn.example.com/p.jpg"><source src="https://cdn.example.com/v/clip.mp4"></video></body></html>""")
        val pageUrl = "https://videos.example.com/watch/1"
        val html = AppConfig.httpClient.newCall(Request.Builder().url(pageUrl).build()).execute().body!!.string()
        browser.currentUrl = pageUrl
        browser.pendingVideoUrl = pageUrl
        browser.JsBridge(activity).processHTML(html)
        browser.extractUrl(pageUrl, false)
        shadowOf(Looper.getMainLooper()).idle()

        val shown = browser.downloadOptionsSheet!!.videoInfo!!
        assertTrue(browser.downloadOptionsSheet!!.bottomSheetDialog.isShowing)
        assertEquals("Clip", shown.title)
        assertEquals(listOf("https://cdn.example.com/v/clip.mp4", "https://cdn.example.com/p.jpg"), shown.downloadOptions.map { it.downloadUrl })
        assertTrue(shown.downloadOptions[0].fileType.isVideo)
        assertEquals("https://videos.example.com", shown.downloadOptions[0].requestHeaders.getString("Referer"))
    }

    @Test
    fun visitedPagesAndBookmarksAreStoredAndDeleted() {
        browser.currentUrl = "https://example.com/page"
        BrowserChromeClient(browser).onReceivedTitle(browser.binding.footerView, "A page")
        waitFor { io { db.browserHistoryDao().getAll() }.map { it.url } == listOf("https://example.com/page") }
        assertEquals("A page", io { db.browserHistoryDao().getHistoryByUrl("https://example.com/page") }.title)

        val menu = PopupMenu(activity, browser.binding.footerView).menu
        BrowserMenuItemClickListener(browser).onMenuItemClick(menu.add(0, R.id.navigation_add_bookmark, 0, "add"))
        waitFor { io { db.browserBookmarkDao().findByUrl("https://example.com/page") } != null }

        // the bookmarks tab lists it and its delete action removes it
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bookmarks = WebBrowserBookmarkFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, bookmarks).commitNow()
        waitFor { bookmarks.bookmarkItems.size == 1 }
        assertEquals("A page", bookmarks.bookmarkItems[0].title)
        BookmarkItemActions(bookmarks).onDelete(bookmarks.bookmarkItems[0])
        waitFor { bookmarks.bookmarkItems.isEmpty() && io { db.browserBookmarkDao().getAll() }.isEmpty() }

        // the history tab lists the visit and its delete action removes it
        val history = WebBrowserHistoryFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, history).commitNow()
        waitFor { history.historyItems.size == 1 }
        HistoryItemActions(history).delete(history.historyItems[0])
        waitFor { history.historyItems.isEmpty() && io { db.browserHistoryDao().getAll() }.isEmpty() }
    }

    @Test
    fun clearingHistoryFromTheSettingsEmptiesIt() {
        browser.currentUrl = "https://example.com/a"
        BrowserChromeClient(browser).onReceivedTitle(browser.binding.footerView, "A")
        waitFor { io { db.browserHistoryDao().getAll() }.size == 1 }
        EventBus.getDefault().post(HistoryClearedEvent())
        waitFor { io { db.browserHistoryDao().getAll() }.isEmpty() }
    }
}
