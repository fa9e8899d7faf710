/*
 * Robolectric tests for the download tab inside MainActivity: its link box, its paste and extract
 * buttons, and the bottom sheet that shows the extraction result. openTab builds MainActivity
 * through the lazy controller and takes the navigator's current fragment, and closeTab runs the
 * same activity through pause, stop and destroy. extract fills the box, taps the button, and
 * waitFor alternates idling the main looper with short sleeps until the sheet holds a result.
 * Server answers are either queued in order with respond or produced by a Dispatcher that fails
 * every request, so retries meet the same error.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.config.AppConfig
import app.prefs.AppPreferences
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.WebBrowserAlternativeWebsiteForDownloadActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginTwitterActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The download tab inside MainActivity: a link typed or pasted there, extracted from the local server. */
class DownloadFragmentTest : LocalServerTest() {
    private val context: Context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new test instance for each test, so each test gets its own controller. The
     * lazy is first read in openTab.
     */
    private val controller by lazy { Robolectric.buildActivity(MainActivity::class.java) }
    private lateinit var fragment: DownloadFragment

    @Before
    fun openTab() {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // setup() runs create, start and resume. The cast fails the test if the first tab is not a
        // DownloadFragment.
        fragment = controller.setup().get().navigator.getCurrentFragment() as DownloadFragment
    }

    /** The tab leaves EventBus with its activity. */
    @After
    fun closeTab() {
        controller.pause().stop().destroy()
    }

    /**
     * The cast to T is unchecked, so a wrong type surfaces as a ClassCastException where the
     * result is used.
     */
    private fun <T> view(id: Int) = fragment.requireView().findViewById<android.view.View>(id) as T

    /** Runs the main thread's tasks until the extraction on its IO thread has got this far. */
    private fun waitFor(done: () -> Boolean) {
        // Up to 100 rounds with 50 ms sleeps, about 5 seconds. On timeout it returns without
        // failing, so the assertions after it report the problem.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(50)
        }
    }

    /** Taps "download" with the link in the box, then lets the extraction finish. */
    private fun extract(link: String? = null) {
        // A null link leaves the box as it is, which lets a test paste first and then extract.
        link?.let { view<TextView>(R.id.edit_text_tweet_url).text = it }
        view<android.view.View>(R.id.button_extract_download_urls).performClick()
        // The safe call keeps the check false until the sheet has been created.
        waitFor { fragment.extractDownloadUrlsBottomSheet?.videoInfo != null }
    }

    @Test
    fun pastedLinkGivesTheOptionsInTheSheet() {
        // Two answers in request order: an empty 200 that sets a cookie, then the page whose
        // __NEXT_DATA__ script holds the item.
        respond("", 200, "Set-Cookie" to "sid=abc")
        respond("""<script id="__NEXT_DATA__">{"props":{"initialProps":{"a":1},"pageProps":{"itemInfo":{"itemStruct":{
            "author":{"uniqueId":"user"},"desc":"my clip","music":{"playUrl":"https://cdn.example/a.mp3"},
            "video":{"downloadAddr":"https://cdn.example/v.mp4","width":576,"height":1024,"duration":15,"cover":"https://cdn.example/c.webp"}}}}}}</script>""")
        val link = "https://www.tiktok.com/@user/video/123"
        (context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", link))
        // The paste button copies the clipboard's primary clip, set just above, into the box.
        view<android.view.View>(R.id.button_paste).performClick()
        assertEquals(link, view<TextView>(R.id.edit_text_tweet_url).text.toString())

        extract()
        val sheet = fragment.extractDownloadUrlsBottomSheet!!
        assertTrue(sheet.bottomSheetDialog.isShowing)
        // Expected options in order: video from downloadAddr, music from playUrl, then cover.
        assertEquals(listOf("https://cdn.example/v.mp4", "https://cdn.example/a.mp3", "https://cdn.example/c.webp"), sheet.adapter!!.items.map { it.downloadUrl })
        assertEquals("my clip", sheet.videoInfo!!.title)
    }

    @Test
    fun aFailedLinkGoesToTheWebBrowserAndTheHelpPagesOfTheSite() {
        // A dispatcher replaces the response queue and answers every request with 404, however
        // many requests the extraction makes.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(404)
        }
        val link = "https://unknown.example.com/watch/1"
        extract(link)
        // The error group appears only after the failed request, so the wait also needs at least
        // one request to have been recorded.
        waitFor { server.requestCount > 0 && fragment.extractDownloadUrlsBottomSheet!!.downloadOptionsBinding.groupError.visibility == android.view.View.VISIBLE }
        val sheet = fragment.extractDownloadUrlsBottomSheet!!.downloadOptionsBinding
        sheet.buttonTryAgainWithWebBrowser.performClick()
        // The try-again button starts the browser activity and passes the original link in its
        // "url" extra.
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(WebBrowserAlternativeWebsiteForDownloadActivity::class.java.name, browser.component!!.className)
        assertEquals(link, browser.getStringExtra("url"))
        sheet.buttonHowToDownload.performClick()
        // The how-to button starts an activity with the selected site's name as its "type" extra,
        // the same extra the help screen reads.
        assertEquals(AppConfig.selectedSite.name, shadowOf(controller.get()).nextStartedActivity.getStringExtra("type"))
    }

    @Test
    fun invalidLinkShowsAToast() {
        extract("not a link")
        assertEquals("This is not a valid link", ShadowToast.getTextOfLatestToast())
        // No request was made, so the link was rejected before any network call.
        assertEquals(0, server.requestCount)
    }

    @Test
    fun failedTwitterExtractionAsksToLogInAndRetriesWithTheCookie() {
        // Every request gets a 500, so both the first try and the retry fail.
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = MockResponse().setResponseCode(500)
        }
        extract("https://twitter.com/user/status/1")
        assertTrue(fragment.extractDownloadUrlsBottomSheet!!.videoInfo!!.downloadOptions.isEmpty())
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        assertEquals(context.getString(R.string.login_twitter_popup_info), dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())

        // The positive button starts LoginTwitterActivity for a result. Idling lets that start be
        // recorded.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val login = shadowOf(controller.get()).nextStartedActivityForResult
        assertEquals(LoginTwitterActivity::class.java.name, login.intent.component!!.className)
        // The cookie is stored before the result is delivered, so it is already in the preferences
        // when the retry runs.
        AppPreferences.setTwitterCookie("auth_token=t1")
        shadowOf(controller.get()).receiveResult(login.intent, Activity.RESULT_OK, null)
        // Waits for exactly two requests and for a dialog other than the first. The retry's
        // failure shows a new one.
        waitFor { server.requestCount == 2 && ShadowDialog.getLatestDialog() != dialog }
        // takeRequest returns requests in arrival order: the first try carries no Cookie header
        // and the retry carries the stored one.
        assertEquals(null, server.takeRequest().getHeader("Cookie"))
        assertEquals("auth_token=t1", server.takeRequest().getHeader("Cookie"))
    }
}
