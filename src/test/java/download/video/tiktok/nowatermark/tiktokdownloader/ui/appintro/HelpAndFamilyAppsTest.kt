package download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import app.config.AppConfig
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.FamilyAppsActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/** The help pages show the configured pages (their video fetched from the local server); the family list shows the configured apps. */
class HelpAndFamilyAppsTest : LocalServerTest() {

    @Before
    fun setUp() {
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        AppConfig.HELP_VIDEOS = JSONObject()
        AppConfig.FAMILY_APPS = JSONArray()
    }

    private fun shownTitle(activity: HelpIntroActivity): String {
        shadowOf(Looper.getMainLooper()).idle()
        val page = activity.supportFragmentManager.fragments.filterIsInstance<CustomAppIntroFragment>()
            .first { it.isResumed }
        return page.binding.textViewTutorialTitle.text.toString()
    }

    @Test
    fun theHelpPagesShowTheConfiguredItems() {
        respond("fake mp4 bytes")
        AppConfig.HELP_VIDEOS = JSONObject().put("TIKTOK", JSONArray()
            .put(JSONObject().put("title", "Copy the link").put("description", "d1").put("content_type", "video")
                .put("url", "https://help.example.com/copy.mp4"))
            .put(JSONObject().put("title", "Paste it").put("description", "d2").put("content_type", "text")))
        val intent = Intent(RuntimeEnvironment.getApplication(), HelpIntroActivity::class.java)
            .putExtra("type", "TIKTOK").putExtra("show_skip", true)
        val activity = Robolectric.buildActivity(HelpIntroActivity::class.java, intent).setup().visible().get()
        assertEquals("Copy the link", shownTitle(activity))
        assertEquals("/copy.mp4", server.takeRequest(5, TimeUnit.SECONDS)!!.path)
        activity.pager.currentItem = 1
        assertEquals("Paste it", shownTitle(activity))
    }

    @Test
    fun withoutConfiguredPagesTheBuiltInPageIsShown() {
        val activity = Robolectric.buildActivity(HelpIntroActivity::class.java).setup().visible().get()
        assertEquals(activity.getString(R.string.help_default_title), shownTitle(activity))
    }

    @Test
    fun theFamilyListShowsTheConfiguredApps() {
        AppConfig.FAMILY_APPS = JSONArray()
            .put(JSONObject().put("name", "Saver One").put("short_name", "One").put("package_name", "com.example.one")
                .put("image_url", server.url("/one.png").toString()))
            .put(JSONObject().put("name", "Saver Two").put("short_name", "Two").put("package_name", "com.example.two")
                .put("image_url", server.url("/two.png").toString()))
        val activity = Robolectric.buildActivity(FamilyAppsActivity::class.java).setup().visible().get()
        val list = activity.binding.recyclerViewItems
        list.measure(0, 0)
        list.layout(0, 0, 1000, 2000)
        assertEquals(2, list.adapter!!.itemCount)
        val first = list.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Saver One", first.findViewById<TextView>(R.id.textViewName)!!.text.toString())
        first.performClick()
        val store = shadowOf(activity).nextStartedActivity
        assertNotNull(store)
        assertEquals("market://details?id=com.example.one", store.dataString)
    }
}
