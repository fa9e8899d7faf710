/*
 * Checks that, with the alternative-website code set to ssstwitter, the fragment opens that site's
 * start page instead of the tweet link it was given. It then checks that, once that page enters
 * the visit history, the fragment evaluates a script that looks up the page's main_page_text
 * element.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.config.AppConfig
import app.testing.LocalServerTest
import download.video.tiktok.nowatermark.tiktokdownloader.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** The alternative download website: its start page gets the script written for it. */
class WebBrowserAlternativeWebsiteFragmentTest : LocalServerTest() {
    @After
    fun defaultSite() {
        // AppConfig is process-wide, so a value left set here would change which site the
        // fragments in later tests open.
        AppConfig.ALTERNATIVE_WEBSITE_CODE = ""
    }

    @Test
    fun theSsstwitterPageGetsItsOwnScript() {
        AppConfig.ALTERNATIVE_WEBSITE_CODE = "ssstwitter"
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        File(activity.cacheDir, "ad_servers.txt").writeText(":::::ads.example.net")
        val fragment = WebBrowserAlternativeWebsiteFragment.newInstance("https://twitter.com/user/status/1")
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val web = fragment.requireView().findViewById<WebView>(R.id.web_view_browser)
        assertEquals("https://ssstwitter.com/", shadowOf(web).lastLoadedUrl)

        shadowOf(web).webViewClient.doUpdateVisitedHistory(web, "https://ssstwitter.com/", false)
        // Idling the main looper for 600 ms runs anything the client posted with a delay of up to
        // that long. After that, the script it evaluated can be read from the shadow.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(shadowOf(web).lastEvaluatedJavascript.contains("getElementById('main_page_text')"))
    }
}
