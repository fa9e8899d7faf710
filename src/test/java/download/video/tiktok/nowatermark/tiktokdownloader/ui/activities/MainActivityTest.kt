/*
 * Starts MainActivity in Robolectric against the local server and checks three paths. A shared
 * text link is posted as an EventSetUrlAndExtract event and selects the download tab. Back presses
 * go from another tab to the first one, then to an exit sheet, then finish the activity. The
 * REDIRECT_TO_NEW_APP flag hands over to InstallNewAppActivity and finishes.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.os.Looper
import app.config.AppConfig
import app.download.EventSetUrlAndExtract
import app.testing.LocalServerTest
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.DownloadFragment
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

class MainActivityTest : LocalServerTest() {
    /**
     * URLs of the extraction events this test receives, in arrival order.
     */
    private val received = ArrayList<String>()

    @Subscribe
    fun onEvent(event: EventSetUrlAndExtract) {
        received.add(event.url)
    }

    @Test
    fun aSharedLinkReachesTheExtraction() {
        // Unregistered in finally, so the test instance leaves the default bus even when an
        // assertion fails.
        EventBus.getDefault().register(this)
        try {
            val share = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://vm.tiktok.com/ZM1/")
            // Other apps reach the main screen with it.
            assertEquals(MainActivity::class.java.name, RuntimeEnvironment.getApplication().packageManager.resolveActivity(share, 0)!!.activityInfo.name)
            val activity = Robolectric.buildActivity(MainActivity::class.java, share).setup().get()
            // Runs posted work, through which the event is delivered.
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(listOf("https://vm.tiktok.com/ZM1/"), received)
            assertEquals(R.id.navigation_download, activity.binding.bottomNavigationView.selectedItemId)
        } finally {
            EventBus.getDefault().unregister(this)
        }
    }

    @Test
    fun backReturnsToTheFirstTabThenShowsTheExitSheetThenLeaves() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.binding.bottomNavigationView.selectedItemId = R.id.navigation_downloaded
        activity.onBackPressed()
        assertTrue(activity.navigator.getCurrentFragment() is DownloadFragment)
        assertEquals(R.id.navigation_download, activity.binding.bottomNavigationView.selectedItemId)
        // On the first tab, back shows the exit sheet and does not finish; a third back finishes.
        activity.onBackPressed()
        assertTrue(activity.backpressExitBottomSheetDialog.isShowing)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun theConfiguredRedirectOpensTheNewApp() {
        // A static flag that outlives the test; finally sets it back so later tests start
        // normally.
        AppConfig.REDIRECT_TO_NEW_APP = true
        try {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(InstallNewAppActivity::class.java.name,
                shadowOf(activity).nextStartedActivity.component!!.className)
            assertTrue(activity.isFinishing)
        } finally {
            AppConfig.REDIRECT_TO_NEW_APP = false
        }
    }
}
