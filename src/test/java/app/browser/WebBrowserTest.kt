/*
 * Drives the browser fragment inside a Robolectric MainActivity and checks its effects on the app
 * database, the download options sheet and the web view's last loaded URL. setUp builds the
 * activity, empties history and bookmarks, then attaches a fresh WebBrowserFragment, so each test
 * starts from empty tables. Work that fragments post to the main looper runs only when a test
 * idles that looper, and database writes finish on other threads. Tests therefore poll with
 * waitFor, which alternates idling with short sleeps, and they read rows through io.
 */
package app.browser

import android.os.Looper
import android.widget.FrameLayout
import android.widget.PopupMenu
import androidx.appcompat.app.AppCompatActivity
import app.adapter.BookmarkAdapter
import app.adapter.NativeAdInfo
import app.config.AppConfig
import app.download.MediaCategory
import app.download.HistoryClearedEvent
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem
import download.video.tiktok.nowatermark.tiktokdownloader.data.HistoryItem
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import okhttp3.Request
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Date

/** The browser tab: media found on a served page reaches the options sheet; history and bookmarks. */
class WebBrowserTest : LocalServerTest() {
    private lateinit var activity: MainActivity
    private lateinit var browser: WebBrowserFragment
    /**
     * Declared as a getter, so AppDatabase.getInstance(activity) is called on every use, and it is
     * usable only after setUp has set activity.
     */
    private val db get() = AppDatabase.getInstance(activity)

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so its fragment manager can
        // commit straight away.
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        // Every test starts with this file already written in the activity's cache folder, before
        // the browser fragment exists.
        File(activity.cacheDir, "ad_servers.txt").writeText(":::::ads.example.net")
        // Runs on an IO thread and blocks until done, so rows from an earlier test can't satisfy
        // the polls below; bookmarks are deleted one at a time because only history is cleared
        // with deleteAll here.
        runBlocking(Dispatchers.IO) { db.browserHistoryDao().deleteAll(); db.browserBookmarkDao().getAll().forEach { db.browserBookmarkDao().delete(it) } }
        browser = WebBrowserFragment()
        // commitNow attaches the fragment synchronously, so browser.binding is ready when the test
        // body runs.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, browser).commitNow()
    }

    /**
     * Polls for up to 5000 ms, with a 20 ms sleep after each idle so background threads can move
     * on; the final assertTrue checks once more, so a condition still false at the deadline fails
     * the test.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    /**
     * Runs the block on an IO thread while the calling thread waits, then returns the block's
     * value.
     */
    private fun <T> io(block: () -> T) = runBlocking(Dispatchers.IO) { block() }

    @Test
    fun aServedPageWithAVideoOffersItsOptions() {
        // The video's poster and the og:image are the same JPEG, and the assertion below expects
        // that URL only once, after the MP4.
        respond("""<html><head><title>Clip</title><meta property="og:image" content="https://cdn.example.com/p.jpg"></head>
            <body><video poster="https://cdn.example.com/p.jpg"><source src="https://cdn.example.com/v/clip.mp4"></video></body></html>""")
        val pageUrl = "https://videos.example.com/watch/1"
        // Fetches the served page through the app's own HTTP client, so the HTML handed to the
        // bridge is what came back for this page URL.
        val html = AppConfig.httpClient.newCall(Request.Builder().url(pageUrl).build()).execute().body!!.string()
        browser.currentUrl = pageUrl
        browser.pendingVideoUrl = pageUrl
        // processHTML gets the fragment's bridgeKey along with the fetched HTML, after currentUrl
        // and pendingVideoUrl both point at the page.
        browser.JsBridge(activity).processHTML(browser.bridgeKey, html)
        browser.extractUrl(pageUrl, false)
        // Runs what the extraction posted to the main looper, so the sheet is read only after that
        // work is done.
        shadowOf(Looper.getMainLooper()).idle()

        val shown = browser.downloadOptionsSheet!!.videoInfo!!
        assertTrue(browser.downloadOptionsSheet!!.bottomSheetDialog.isShowing)
        assertEquals("Clip", shown.title)
        // Order matters: the MP4 source comes first and the image second, with each URL listed
        // once.
        assertEquals(listOf("https://cdn.example.com/v/clip.mp4", "https://cdn.example.com/p.jpg"), shown.downloadOptions.map { it.downloadUrl })
        assertTrue(shown.downloadOptions[0].fileType.isVideo)
        assertEquals("https://videos.example.com", shown.downloadOptions[0].requestHeaders.getString("Referer"))
    }

    @Test
    fun visitedPagesAndBookmarksAreStoredAndDeleted() {
        browser.currentUrl = "https://example.com/page"
        // Receiving a title while currentUrl is set is what stores the visit; the row keeps the
        // title passed here.
        BrowserChromeClient(browser).onReceivedTitle(browser.binding.footerView, "A page")
        // The history write ends on another thread, so the test polls until exactly this one URL
        // is stored.
        waitFor { io { db.browserHistoryDao().getAll() }.map { it.url } == listOf("https://example.com/page") }
        assertEquals("A page", io { db.browserHistoryDao().getHistoryByUrl("https://example.com/page") }.title)

        val menu = PopupMenu(activity, browser.binding.footerView).menu
        // The menu item is built by hand with the add-bookmark id, so the listener runs without
        // the footer menu ever being opened.
        BrowserMenuItemClickListener(browser).onMenuItemClick(menu.add(0, R.id.navigation_add_bookmark, 0, "add"))
        waitFor { io { db.browserBookmarkDao().findByUrl("https://example.com/page") } != null }

        // the bookmarks tab lists it and its delete action removes it
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // A plain AppCompatActivity hosts the bookmarks and history fragments, so they are checked
        // apart from MainActivity.
        val bookmarks = WebBrowserBookmarkFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, bookmarks).commitNow()
        // The list fills asynchronously; a size of 1 means only the page bookmarked above, because
        // setUp emptied the table.
        waitFor { bookmarks.bookmarkItems.size == 1 }
        assertEquals("A page", bookmarks.bookmarkItems[0].title)
        BookmarkItemActions(bookmarks).onDelete(bookmarks.bookmarkItems[0])
        // A delete counts only once it has cleared both the shown list and the stored row.
        waitFor { bookmarks.bookmarkItems.isEmpty() && io { db.browserBookmarkDao().getAll() }.isEmpty() }

        // the history tab lists the visit and its delete action removes it
        val history = WebBrowserHistoryFragment()
        // Added to the same container as the bookmarks fragment, so both fragments stay attached.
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
        // No settings screen is opened: posting this event on the default EventBus must be enough
        // to empty the history table.
        EventBus.getDefault().post(HistoryClearedEvent())
        waitFor { io { db.browserHistoryDao().getAll() }.isEmpty() }
    }

    @Test
    fun anIntentLinkWithNoAppLoadsOnlyAWebFallback() {
        val view = browser.binding.footerView
        // Captured before any link is opened, so the javascript fallback case can prove that
        // nothing new was loaded.
        val shown = shadowOf(view).lastLoadedUrl
        // package=none.example names no installed app, so each call goes to the fallback handling;
        // extra appends an S.browser_fallback_url extra in URL-encoded form.
        fun open(extra: String) = BrowserNavigationClient(browser)
            .shouldOverrideUrlLoading(view, "intent://open#Intent;scheme=app;package=none.example$extra;end")
        // true means the web view does not load the link itself, whether or not a fallback is
        // given.
        assertTrue(open(""))
        assertTrue(open(";S.browser_fallback_url=javascript%3Avoid(0)"))
        // A javascript: fallback is taken but not loaded, so lastLoadedUrl stays as it was.
        assertEquals(shown, shadowOf(view).lastLoadedUrl)
        assertTrue(open(";S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fapp"))
        assertEquals("https://example.com/app", shadowOf(view).lastLoadedUrl)
    }

    @Test
    fun pageOptionsWithABrokenItemStillOfferTheGoodOnes() {
        val pageUrl = "https://videos.example.com/watch/2"
        // A task with an empty options string runs first; the assertion below reads only what the
        // second task leaves in the sheet.
        DownloadOptionsTask(browser, pageUrl, "", "Clip", "").run()
        // Items are split by | and their fields by commas (URL, title, type id); the item "broken"
        // has no such fields, and the MP4 item must survive beside it.
        DownloadOptionsTask(browser, pageUrl, "https://cdn.example.com/a.mp4,Clip,${MediaCategory.VIDEO.fileType.typeId}|broken", "Clip", "").run()
        // Both run() calls ran on the test thread; idling applies the UI work they posted.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("https://cdn.example.com/a.mp4"), browser.downloadOptionsSheet!!.videoInfo!!.downloadOptions.map { it.downloadUrl })
    }

    @Test
    fun thePageBridgeActsOnlyForTheAppsOwnButtons() {
        // For this page URL, injectDownloadButtons loads a script into the web view, and the
        // shadow's lastLoadedUrl then holds that script.
        browser.currentUrl = "https://www.facebook.com/watch/?v=1"
        browser.injectDownloadButtons()
        val buttons = shadowOf(browser.binding.footerView).lastLoadedUrl
        // Both calls in the injected script pass bridgeKey as their first argument, escaped as \\'
        // inside the loaded string.
        assertTrue(buttons.contains("startDownload(\\'${browser.bridgeKey}\\',") && buttons.contains("startDownloadWithDownloadOptions(\\'${browser.bridgeKey}\\',"))
        val options = "https://cdn.example.com/a.mp4,Clip,${MediaCategory.VIDEO.fileType.typeId}"
        browser.JsBridge(activity).startDownloadWithDownloadOptions("", browser.currentUrl, options, "Clip", "")
        shadowOf(Looper.getMainLooper()).idle()
        // A call with an empty key is ignored, so the sheet gets no video info.
        assertNull(browser.downloadOptionsSheet?.videoInfo)
        browser.JsBridge(activity).startDownloadWithDownloadOptions(browser.bridgeKey, browser.currentUrl, options, "Clip", "")
        shadowOf(Looper.getMainLooper()).idle()
        // The same call with the fragment's bridgeKey shows the option.
        assertEquals(listOf("https://cdn.example.com/a.mp4"), browser.downloadOptionsSheet!!.videoInfo!!.downloadOptions.map { it.downloadUrl })
    }

    @Test
    fun anAdRowAmongBookmarksHidesNone() {
        val items = listOf("First", "Second").map { BookmarkItem(0, it, "https://example.com/$it", "", 0, Date()) }
        val adapter = BookmarkAdapter(activity, items, BookmarkItemActions(WebBrowserBookmarkFragment()))
        // An ad at position 1 gives three rows: First, the ad, then Second.
        adapter.nativeAds += NativeAdInfo(1)
        assertEquals(3, adapter.itemCount)
        val row = adapter.onCreateViewHolder(FrameLayout(activity), 0) as BookmarkAdapter.BookmarkViewHolder
        adapter.onBindViewHolder(row, 2)
        // Binding position 2 must skip the ad and show the second bookmark, so the ad does not
        // push a bookmark off the end.
        assertEquals("Second", row.binding.titleView.text.toString())
    }

    @Test
    fun bookmarkAndHistoryListsAreRefilledOnTheMainThread() {
        // Rows are inserted before the fragments exist, so the fragments' first load finds them.
        io { db.browserBookmarkDao().insert(BookmarkItem(0, "B", "https://example.com/b", "", 0, Date())) }
        io { db.browserHistoryDao().insert(HistoryItem(0, "H", "https://example.com/h", "", 0, Date())) }
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val bookmarks = WebBrowserBookmarkFragment()
        val history = WebBrowserHistoryFragment()
        host.supportFragmentManager.beginTransaction().add(android.R.id.content, bookmarks).add(android.R.id.content, history).commitNow()
        // the database reads end on the IO thread; the lists change only once the main thread runs
        Thread.sleep(500)
        // After 500 ms the reads are done, but the main looper has not been idled, so both lists
        // must still be empty.
        assertTrue(bookmarks.bookmarkItems.isEmpty() && history.historyItems.isEmpty())
        // waitFor idles the looper, and the posted updates then fill each list with its single
        // row.
        waitFor { bookmarks.bookmarkItems.size == 1 && history.historyItems.size == 1 }
    }
}
