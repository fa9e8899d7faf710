/*
 * Robolectric tests for the help intro screens and the family apps list, with a local HTTP server
 * from LocalServerTest answering their downloads. Each test queues server responses, fills the
 * static AppConfig.HELP_VIDEOS or AppConfig.FAMILY_APPS, and builds the activity. It then idles
 * the main looper and reads what the resumed page or the list rows show. server.takeRequest and
 * nextPath check which path each page fetched. tearDown empties both configs so that each test
 * starts from no configured pages.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro

import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.config.AppConfig
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.FamilyAppsActivity
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.io.IOException
import java.time.Duration
import java.util.concurrent.TimeUnit

/** The help pages show the configured pages (their video fetched from the local server); the family list shows the configured apps. */
class HelpAndFamilyAppsTest : LocalServerTest() {

    @Before
    fun setUp() {
        // Each test starts with the analytics wrapper holding a FirebaseAnalytics instance for the
        // Robolectric application, before any activity is built.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Both configs are static and outlive a test, so they are emptied here. Otherwise
        // withoutConfiguredPagesTheBuiltInPageIsShown could see pages left by an earlier test.
        AppConfig.HELP_VIDEOS = JSONObject()
        AppConfig.FAMILY_APPS = JSONArray()
    }

    /**
     * Idles the main looper first so pending pager and fragment moves finish. Then it takes the
     * single resumed CustomAppIntroFragment, which is the page on screen. first throws if no page
     * is resumed.
     */
    private fun shownTitle(activity: HelpIntroActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<CustomAppIntroFragment>()
            .first { it.isResumed }
        return page.binding.textViewTutorialTitle.text.toString()
    }

    @Test
    fun theHelpPagesShowTheConfiguredItems() {
        // One queued response, used by the only request this test makes: the video page's.
        respond("fake mp4 bytes")
        // The key "TIKTOK" matches the "type" extra below. The text page has no url, so only the
        // video page makes a request.
        AppConfig.HELP_VIDEOS = JSONObject().put("TIKTOK", JSONArray()
            .put(JSONObject().put("title", "Copy the link").put("description", "d1").put("content_type", "video")
                .put("url", "https://help.example.com/copy.mp4"))
            .put(JSONObject().put("title", "Paste it").put("description", "d2").put("content_type", "text")))
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpIntroActivity::class.java)
            .putExtra("type", "TIKTOK").putExtra("show_skip", true)
        val activity = Robolectric.buildActivity(HelpIntroActivity::class.java, intent).setup().visible().get()
        assertEquals("Copy the link", shownTitle(activity))
        // takeRequest waits up to 5 seconds and returns null on timeout, which the !! turns into a
        // failure. The path alone is compared, because the request lands on the local server.
        assertEquals("/copy.mp4", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // Moving the pager to index 1 makes the second page the resumed one that shownTitle finds.
        activity.pager.currentItem = 1
        assertEquals("Paste it", shownTitle(activity))
    }

    /** The path of the next request, while the main looper lays out and starts image loads. */
    private fun nextPath(): String? {
        // Up to 100 rounds of 20 ms of looper time plus a 30 ms wait, so about 5 seconds in all.
        // Looper time has to pass between polls because the image load starts only after layout.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            server.takeRequest(30, TimeUnit.MILLISECONDS)?.let { return it.path }
        }
        return null
    }

    @Test
    fun aVideoPageSwipedBackToPlaysAgainAndATextPageShowsItsImage() {
        // Responses are served in request order: the first to the video, the second to the image.
        // The image body is not a valid picture, so only the request itself is checked.
        respond("fake mp4 bytes")
        respond("not a picture")
        AppConfig.HELP_VIDEOS = JSONObject().put("TIKTOK", JSONArray()
            .put(JSONObject().put("title", "Copy the link").put("content_type", "video").put("url", "https://help.example.com/loop.mp4"))
            .put(JSONObject().put("title", "Paste it").put("content_type", "text").put("url", server.url("/paste.png").toString())))
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpIntroActivity::class.java).putExtra("type", "TIKTOK")
        val activity = Robolectric.buildActivity(HelpIntroActivity::class.java, intent).setup().visible().get()
        assertEquals("Copy the link", shownTitle(activity))
        assertEquals("/loop.mp4", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        val video = activity.supportFragmentManager.fragments.filterIsInstance<CustomAppIntroFragment>().first().binding.videoView
        // Fires the prepared callback that the page set on its VideoView, so the page counts the
        // video as prepared before it is swiped away.
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        activity.pager.currentItem = 1
        assertEquals("Paste it", shownTitle(activity))
        assertEquals("/paste.png", nextPath())
        activity.pager.currentItem = 0
        assertEquals("Copy the link", shownTitle(activity))
        // The player that stopPlayback released is opened again before it starts.
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).prevVideoState)
    }

    /**
     * Exercises the appintro package's own CustomAppIntroFragment, hosted in a plain
     * AppCompatActivity rather than the help activity.
     */
    @Test
    fun theOtherIntroPageSurvivesBrokenDownloadsAndShowsItsContent() {
        val host = Robolectric.buildActivity(AppCompatActivity::class.java).setup().visible()
        // commitNow runs the fragment up to the host's state at once, so its load has started when
        // open returns.
        fun open(type: String, url: String) = appintro.CustomAppIntroFragment.newInstance("t", "d", url, type, null, null)
            .also { host.get().supportFragmentManager.beginTransaction().add(android.R.id.content, it).commitNow() }
        // Reads the private loadJob field and blocks until that job completes, so the checks after
        // it see the finished load.
        fun loaded(page: appintro.CustomAppIntroFragment) = (appintro.CustomAppIntroFragment::class.java
            .getDeclaredField("loadJob").apply { isAccessible = true }.get(page) as Job).also { runBlocking { it.join() } }
        // Offline: the load ends without an uncaught failure.
        val online = AppConfig.httpClient
        AppConfig.httpClient = OkHttpClient.Builder().addInterceptor { throw IOException("offline") }.build()
        val page = open("video", "https://help.example.com/cut.mp4")
        // A Job that failed with an exception also reports isCancelled, so false here means the
        // IOException did not escape the load.
        assertFalse(loaded(page).isCancelled)
        AppConfig.httpClient = online
        // A transfer cut midway (the next resume loads again) leaves no file under the cache name.
        server.enqueue(MockResponse().setBody("x".repeat(65536)).setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY))
        // Pausing and resuming the host starts the next load, which takes this queued response.
        host.pause().resume()
        loaded(page)
        assertEquals("/cut.mp4", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        // listOf<String>() is empty: no name ending in .mp4 remains in cacheDir.
        assertEquals(listOf<String>(), host.get().cacheDir.list()!!.filter { it.endsWith(".mp4") })
        // A prepared video is opened again when the page is resumed.
        val video = page.binding.videoView
        shadowOf(video).onPreparedListener.onPrepared(MediaPlayer())
        host.pause().resume()
        assertEquals(ShadowVideoView.RESUME, shadowOf(video).prevVideoState)
        // A text page loads its image.
        respond("not a picture")
        open("text", server.url("/note.png").toString())
        assertEquals("/note.png", nextPath())
    }

    @Test
    fun withoutConfiguredPagesTheBuiltInPageIsShown() {
        // No "type" extra and empty HELP_VIDEOS, so the screen falls back to the built-in title
        // string.
        val activity = Robolectric.buildActivity(HelpIntroActivity::class.java).setup().visible().get()
        assertEquals(activity.getString(R.string.help_default_title), shownTitle(activity))
    }

    @Test
    fun theFamilyListShowsTheConfiguredApps() {
        // Two apps whose image URLs point at the local server. No responses are queued, so only
        // names and clicks are checked.
        AppConfig.FAMILY_APPS = JSONArray()
            .put(JSONObject().put("name", "Saver One").put("short_name", "One").put("package_name", "com.example.one")
                .put("image_url", server.url("/one.png").toString()))
            .put(JSONObject().put("name", "Saver Two").put("short_name", "Two").put("package_name", "com.example.two")
                .put("image_url", server.url("/two.png").toString()))
        val activity = Robolectric.buildActivity(FamilyAppsActivity::class.java).setup().visible().get()
        val list = activity.binding.recyclerViewItems
        // measure(0, 0) passes unspecified specs and layout gives a 1000 by 2000 box. Without a
        // layout pass, findViewHolderForAdapterPosition returns null.
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Saver One", first.findViewById<TextView>(R.id.textViewName)!!.text.toString())
        // Tapping the first row opens a market details URI built from that app's package_name,
        // com.example.one.
        first.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertNotNull(store)
        assertEquals("market://details?id=com.example.one", store.dataString)
    }
}
