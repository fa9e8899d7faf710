/*
 * Drives the stories tab fragment and the story viewer against the local server from
 * LocalServerTest, with a login faked by writing an account name and its cookie into
 * AppPreferences. setUp builds a bare AppCompatActivity for each test and points analytics and
 * preferences at it. Tests then add the fragment to that activity or start the viewer directly.
 * Responses are queued with respond before the action that sends the request, because the server
 * hands them out in queue order. waitFor runs the main looper so results posted from background
 * work reach the views before the assertions read them.
 */
package app.veldatix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import app.prefs.AppPreferences
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews.LoginInstagramWebViewActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import pt.tornelas.segmentedprogressbar.SegmentedProgressBar
import java.util.concurrent.TimeUnit

/** The stories tab against a local server: tray, viewer, download of the shown item, login prompt. */
class InstaStoriesTest : LocalServerTest() {
    /**
     * Host for the fragment under test; setUp replaces it for each test.
     */
    private lateinit var activity: AppCompatActivity

    // Image URLs point at a closed local port, so the image loader never leaves the machine.
    private fun image(pk: String) = JSONObject("""{"pk":"$pk","image_versions2":{"candidates":[
        {"url":"http://127.0.0.1:1/$pk.jpg","width":1080,"height":1920},{"url":"http://127.0.0.1:1/$pk-s.jpg","width":640,"height":1136}]}}""")

    @Before
    fun setUp() {
        // setup() takes the activity through create, start and resume, so the commitNow calls
        // below can attach a fragment at once.
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Each test gets a new Robolectric application, so the analytics wrapper and the
        // preferences are pointed at this test's activity again.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(activity)
        AppPreferences.init(activity)
    }

    /**
     * The cookie key ends with the stored username "42"; tests check that this exact cookie string
     * is sent. commit writes at once, so the login is visible before the fragment reads it.
     */
    private fun login() = AppPreferences.prefs.edit().putString("insta_account_username", "42")
        .putString("insta_account_cookie_42", "sessionid=abc; ds_user_id=42").commit()

    /**
     * commitNow runs the fragment's lifecycle before returning, so its binding exists and any
     * request it makes on start has already begun.
     */
    private fun openTab(): VeldaTixFragment {
        val fragment = VeldaTixFragment()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        return fragment
    }

    /**
     * Polls for up to 5 seconds, idling the main looper every 20 ms. The last assertTrue checks
     * again, so a timeout fails the test instead of passing quietly.
     */
    private fun waitFor(check: () -> Boolean) {
        val end = System.currentTimeMillis() + 5000
        while (!check() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue(check())
    }

    @Test
    fun trayShowsAndATapOpensTheViewer() {
        login()
        respond("""{"tray":[{"id":"7","user":{"username":"alice","profile_pic_url":"http://127.0.0.1:1/a.jpg"}}]}""")
        val fragment = openTab()
        // The tray list is the view bound as payload.
        val tray = fragment.binding.payload as RecyclerView
        waitFor { tray.adapter!!.itemCount == 1 }
        // takeRequest gives null if nothing arrived within a second; the !! then fails the test.
        val request = server.takeRequest(1, TimeUnit.SECONDS)!!
        assertEquals("/api/v1/feed/reels_tray/", request.path)
        assertEquals("sessionid=abc; ds_user_id=42", request.getHeader("Cookie"))

        // Queued before the tap, which requests the media of the tapped reel: one user with two
        // image items.
        respond("""{"reels_media":[{"user":{"username":"alice"},"items":[${image("1")},${image("2")}]}]}""")
        // Without a measure and layout the RecyclerView creates no view holders, and
        // findViewHolderForAdapterPosition would return null.
        tray.measure(0, 0); tray.layout(0, 0, 1000, 300)
        tray.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // peek leaves the started intent in place for the nextStartedActivity call below, which
        // removes it.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals(InstaStoryViewActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // The reel id "7" comes from the tray entry returned by the first response.
        assertEquals("/api/v1/feed/reels_media/?reel_ids=7", server.takeRequest(1, TimeUnit.SECONDS)!!.path)
        // The viewer's static list holds the items in response order.
        assertEquals(listOf("1", "2"), InstaStoryViewActivity.storyItems.map { it.getString("pk") })
    }

    /** Notes a change made off the main thread, where the list's RecyclerView cannot see it. */
    private class MainThreadList : ArrayList<JSONObject>() {
        /**
         * Sticky: once any add or clear runs off the main thread, it stays true.
         */
        var changedOffMain = false
        private fun note() { changedOffMain = changedOffMain || Looper.myLooper() != Looper.getMainLooper() }
        override fun add(element: JSONObject) = super.add(element).also { note() }
        override fun clear() = super.clear().also { note() }
    }

    @Test
    fun trayAndSearchResultsChangeOnTheMainThread() {
        login()
        val fragment = VeldaTixFragment()
        // Puts the fragment's private lists back, by reflection, before the fragment is attached.
        // Every add or clear the fragment makes then goes through MainThreadList. Only add and
        // clear are overridden, so other changes go unnoted.
        val lists = listOf("usersWithStory", "storyItems").map { name -> MainThreadList().also {
            VeldaTixFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.set(fragment, it) } }
        respond("""{"tray":[{"id":"7","user":{"username":"alice","profile_pic_url":"http://127.0.0.1:1/a.jpg"}}]}""")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // lists[0] is usersWithStory, filled by the tray response.
        waitFor { lists[0].size == 1 }

        respond("""{"users":[{"user":{"pk":"1","full_name":"Bob","username":"bob","profile_pic_url":"http://127.0.0.1:1/b.jpg"}}]}""")
        (fragment.binding.divider as AppCompatEditText).setText("bob")
        // The typed text "bob" in divider is searched when imageView is clicked; the result fills
        // storyItems, which is lists[1].
        fragment.binding.imageView.performClick()
        waitFor { lists[1].isNotEmpty() }
        assertEquals(listOf(false, false), lists.map { it.changedOffMain })
    }

    @Test
    fun viewerStepsThroughItemsAndOffersTheShownOneForDownload() {
        login()
        // The viewer reads these static fields when it is created, so they must be set before it
        // is built.
        InstaStoryViewActivity.reelsMedia = JSONObject().put("user", JSONObject().put("username", "alice"))
        InstaStoryViewActivity.storyItems.apply { clear(); add(image("1")); add(image("2")) }
        val viewer = Robolectric.buildActivity(InstaStoryViewActivity::class.java).setup().get()
        val bar = viewer.binding.contentView as SegmentedProgressBar
        // One segment per story item: two items give a count of 2.
        assertEquals(2, bar.segmentCount)
        assertEquals("1", viewer.itemJson!!.getString("pk"))

        // A click on divider steps forward to index 1; the click on overlay below steps back to
        // the first item.
        viewer.binding.divider.performClick()
        assertEquals(1, bar.selectedIndex)
        assertEquals("2", viewer.itemJson!!.getString("pk"))
        (viewer.binding.overlay as View).performClick()
        assertEquals("1", viewer.itemJson!!.getString("pk"))

        // The options sheet is offered for the item shown, here pk "1".
        viewer.binding.label.performClick()
        val sheet = viewer.optionsSheet!!
        assertTrue(sheet.bottomSheetDialog.isShowing)
        val datas = sheet.videoInfo!!
        // The page URL is built from the reel's username and the item's pk.
        assertEquals("https://www.instagram.com/stories/alice/1/", datas.pageUrl)
        // Each image candidate becomes one download option, in order; the first is 1080 by 1920.
        assertEquals(listOf("http://127.0.0.1:1/1.jpg", "http://127.0.0.1:1/1-s.jpg"), datas.downloadOptions.map { it.downloadUrl })
        assertEquals("1080x1920", datas.downloadOptions[0].resolution)
        assertEquals("sessionid=abc; ds_user_id=42", datas.downloadOptions[0].requestHeaders.getString("Cookie"))
    }

    @Test
    fun withoutAValidLoginTheLoginPromptShows() {
        val fragment = openTab()
        // With no stored login, the tab makes no request at all.
        assertEquals(0, server.requestCount)
        assertEquals(View.VISIBLE, fragment.binding.label.visibility)
        assertNotNull(ShadowDialog.getLatestDialog())

        // A login from the prompt loads the tray at once.
        respond("""{"tray":[{"id":"7","user":{"username":"alice","profile_pic_url":"http://127.0.0.1:1/a.jpg"}}]}""")
        // Login is written after launch but before the result arrives, so the fragment finds it
        // when it reloads on RESULT_OK.
        fragment.loginLauncher!!.launch(Intent(activity, LoginInstagramWebViewActivity::class.java))
        login()
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        waitFor { (fragment.binding.payload as RecyclerView).adapter!!.itemCount == 1 }

        // Clears the earlier prompt, so the check below can only pass on a dialog shown for the
        // 403 answer.
        ShadowDialog.reset()
        respond("", 403)
        fragment.loadUsersHasStory()
        waitFor { ShadowDialog.getLatestDialog() != null }
    }
}
