/*
 * Opens PreferencesActivity against the local server and triggers its entries, checking each one's
 * effect. Clearing the browser's cache, cookies and history must post events on the default
 * EventBus, and clearing cookies must empty the CookieManager. The other tests cover the site
 * log-out, the stored and applied language, the rate entry's visibility by launch count, Up
 * navigation, and the screens, market link and dialogs the entries open. setUp and tearDown
 * register with the bus and put back the static AppConfig values the tests change.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.DialogInterface
import android.os.Looper
import android.webkit.CookieManager
import androidx.appcompat.app.AlertDialog
import androidx.preference.ListPreference
import androidx.preference.Preference
import app.config.AppConfig
import app.download.CacheClearedEvent
import app.download.CookiesClearedEvent
import app.download.HistoryClearedEvent
import app.download.SourceSite
import app.prefs.AppPreferences
import app.testing.LocalServerTest
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro.HelpIntroActivity
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Each setting's action: events to the browser, cookies, the site log-out, language, the screens it opens. */
class PreferencesActivityTest : LocalServerTest() {
    /**
     * Every cleared event this test receives, in arrival order.
     */
    private val events = ArrayList<Any>()

    @Subscribe fun on(e: CacheClearedEvent) { events.add(e) }
    @Subscribe fun on(e: CookiesClearedEvent) { events.add(e) }
    @Subscribe fun on(e: HistoryClearedEvent) { events.add(e) }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        AppPreferences.init(context)
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(context)
        // Registered per test and unregistered in tearDown, so events never reach the instance of
        // an earlier test.
        EventBus.getDefault().register(this)
    }

    @After
    fun tearDown() {
        EventBus.getDefault().unregister(this)
        // AppConfig is static and outlives each test: the site and launch count go back to
        // defaults here.
        AppConfig.selectedSite = SourceSite.ALL_DOWNLOADER.source
        AppConfig.launchCount = 0
    }

    private fun open() = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()

    private fun settings(activity: PreferencesActivity) =
        activity.supportFragmentManager.findFragmentById(R.id.settings) as PreferencesActivity.SettingsFragment

    /**
     * Calls the fragment's click handler directly, without a view click, then idles so posted work
     * finishes before the checks.
     */
    private fun click(activity: PreferencesActivity, key: String) {
        val fragment = settings(activity)
        fragment.onPreferenceClick(fragment.findPreference<Preference>(key)!!)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Presses the positive button of the newest AlertDialog. The cookie and history entries ask
     * for this; the cache entry is not followed by a confirm.
     */
    private fun confirm() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun clearCacheCookiesAndHistoryReachTheBrowser() {
        // A cookie set beforehand, so the null check at the end shows that the clear reached
        // CookieManager.
        CookieManager.getInstance().setCookie("https://www.tiktok.com", "sid=1")
        val activity = open()
        click(activity, "browser_clear_cache")
        click(activity, "browser_clear_cookies")
        confirm()
        click(activity, "browser_clear_history")
        confirm()
        assertEquals(listOf(CacheClearedEvent::class, CookiesClearedEvent::class, HistoryClearedEvent::class), events.map { it::class })
        assertNull(CookieManager.getInstance().getCookie("https://www.tiktok.com"))
    }

    @Test
    fun logOutClearsTheSiteCookie() {
        // Stores an account "anna" with its cookie; the Instagram site must be selected for the
        // log-out entry to show.
        AppPreferences.prefs.edit().putString("insta_account_username", "anna")
            .putString("insta_account_cookie_anna", "sessionid=42").commit()
        AppConfig.selectedSite = SourceSite.INSTAGRAM.source
        val activity = open()
        assertTrue(settings(activity).findPreference<Preference>("logout_website_account")!!.isVisible)
        click(activity, "logout_website_account")
        // After log-out the stored cookie reads as an empty string.
        assertEquals("", AppPreferences.getInstaCookie())
    }

    @Test
    fun theLanguageIsStoredAndApplied() {
        val language = settings(open()).findPreference<ListPreference>("language")!!
        // The value is stored only if the change listener accepts it, as a real preference change
        // does.
        if (language.callChangeListener("es")) language.value = "es"
        assertEquals("es", AppPreferences.prefs.getString("language", null))
        // A newly opened activity shows the stored language in its configuration.
        assertEquals("es", open().resources.configuration.locales[0].language)
    }

    @Test
    fun rateShowsFromTheSecondStartAndUpLeavesForTheMainScreen() {
        // Each call creates a SplashActivity to count a start, then reads the rate entry. It is
        // expected hidden after the first start and shown after the second.
        fun rateAfterAStart(): Boolean {
            Robolectric.buildActivity(SplashActivity::class.java).create()
            return settings(open()).findPreference<Preference>("rate_app")!!.isVisible
        }
        assertFalse(rateAfterAStart())
        assertTrue(rateAfterAStart())
        val activity = open()
        // Up is taken, towards the main screen (the host then finishes Settings).
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home))
        assertEquals(MainActivity::class.java.name, activity.supportParentActivityIntent!!.component!!.className)
    }

    @Test
    fun entriesOpenTheirScreensAndDialogs() {
        AppConfig.selectedSite = SourceSite.TIKTOK.source
        // A launch count of 2 makes the rate entry visible for the click below.
        AppConfig.launchCount = 2
        val activity = open()
        activity.findViewById<android.view.View>(R.id.buttonBuyPremium)!!.performClick()
        assertEquals(BuyPremiumActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(activity, "rate_app")
        // The rate entry opens the market URI built from the package name.
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)
        click(activity, "how_to_use")
        val help = shadowOf(activity).nextStartedActivity
        assertEquals(HelpIntroActivity::class.java.name, help.component!!.className)
        // The selected site's source name is passed to the help screen as "type".
        assertEquals("TIKTOK", help.getStringExtra("type"))
        click(activity, "family_apps")
        assertEquals(FamilyAppsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        click(activity, "disclaimer")
        val disclaimer = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(activity.getString(R.string.disclaimer_description_tiktok),
            disclaimer.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        assertTrue(settings(activity).findPreference<Preference>("app_version")!!.summary.toString().endsWith("1.103"))
        // TikTok builds have no browser history entry.
        assertTrue(!settings(activity).findPreference<Preference>("browser_clear_history")!!.isVisible)
    }
}
