/*
 * Runs the premium purchase flow, the paid state, the rewarded-ad dialog and the rating dialog on
 * MainActivity under Robolectric. Results are read from started intents, the latest dialog and the
 * latest toast. The paid flag, the rewarded ad and the quota switch are kept in shared objects, so
 * reset puts all three back after every test. idle runs the main-looper work that a click posts.
 */
package app.premium

import android.app.Activity
import android.content.ContextWrapper
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.widget.RatingBar
import app.ads.AdInstance
import app.config.AppConfig
import app.handlers.PremiumCheckClickListener
import app.testing.LocalServerTest
import app.util.AppRateManager
import com.google.firebase.analytics.FirebaseAnalytics
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.BuyPremiumActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PreferencesActivity
import kotlin.jvm.internal.Ref
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Premium, ads and rating through the stand-ins: the store never sells, no ad is ever shown. */
class PremiumAdsRateTest : LocalServerTest() {
    private fun mainActivity() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @After
    fun reset() {
        BillingService.setPaidForTest(false)
        // A fresh AdInstance, because the paid test leaves rewardedAd null.
        AppConfig.rewardedAd = AdInstance()
        AppConfig.DOWNLOAD_QUOTA_ENABLED = false
    }

    @Test
    fun purchaseAnswersUnpaidShowsTheFailureDialogOnTheMainScreenAndGatesStayClosed() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = main.get()
        // A visit to Settings first: the answer still comes back to the main screen.
        main.pause()
        Robolectric.buildActivity(PreferencesActivity::class.java).setup().pause().stop().destroy()
        main.resume()
        PremiumManager.buy(activity)
        // buy only opens the purchase screen; its intent is used below to build that activity.
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(BuyPremiumActivity::class.java.name, screen.component!!.className)
        val buy = Robolectric.buildActivity(BuyPremiumActivity::class.java, screen).setup().get()
        // Picks the monthly plan, then starts the subscription; the answer comes back unpaid and
        // the purchase screen finishes.
        buy.binding.containerButtonMonthly.performClick()
        buy.binding.buttonStartSubscription.performClick()
        idle()

        assertTrue(buy.isFinishing)
        val dialog = latestDialog()
        assertEquals(activity.getString(R.string.buy_premium_error_title), dialogTitle(dialog))
        // Follows the dialog's context through ContextWrapper base contexts to the first Activity,
        // which must be the main screen rather than the finished purchase screen; first throws if
        // no Activity is reached.
        assertEquals(activity, generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.first { it is Activity })
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertFalse(PremiumManager.isPremium())
        assertTrue(AppConfig.adsEnabled)
        // An unpaid user stays at ad level 1 with a positive native ad interval.
        assertEquals(1, AppConfig.getAdLevel(activity))
        assertTrue(AppConfig.nativeAdInterval > 0)
    }

    @Test
    fun testPaidStateOpensTheGatesAndHidesTheAds() {
        val activity = mainActivity()
        BillingService.setPaidForTest(true)
        assertTrue(PremiumManager.isPremium())
        assertFalse(AppConfig.adsEnabled)
        assertEquals(0, AppConfig.getAdLevel(activity))

        // OK on the success dialog: premium is activated, the ad slots go, the overlay hides.
        PremiumCheckClickListener(Ref.BooleanRef().apply { element = true }, activity).onClick(null, 0)
        idle()
        // The rewarded ad slot is emptied; reset puts a new one in afterwards.
        assertNull(AppConfig.rewardedAd)
        assertEquals(View.GONE, activity.binding.loadingLayout.visibility)
    }

    @Test
    fun rewardedDialogGrantsTheQuotaWhenTheAdFails() {
        // Quota is switched on for this test only; reset turns it off again.
        AppConfig.DOWNLOAD_QUOTA_ENABLED = true
        val activity = mainActivity()
        activity.showWatchAdDialog()
        latestDialog().findViewById<View>(R.id.buttonWatchAd)!!.performClick()
        // The ad fails here, and the failure path still grants rewardAmount, as the toast text
        // shows.
        idle()

        assertEquals(
            activity.getString(R.string.you_earn_full_speed_opportunities, AppConfig.rewardAmount),
            ShadowToast.getTextOfLatestToast()
        )
        assertTrue(FirebaseAnalytics.getInstance(activity).events.contains("rewardedWatchAdFromNavigation"))
    }

    @Test
    fun fiveStarsLeadToTheStoreThenTheReviewFewerToFeedback() {
        val activity = mainActivity()
        // Each call opens a new rating dialog and sets the stars; setting the rating fires the
        // dialog's listener, and idle runs whatever it posts.
        fun rate(stars: Float) {
            AppRateManager.showRateDialog(activity)
            latestDialog().findViewById<RatingBar>(R.id.appCompatRatingBar)!!.rating = stars
            idle()
        }
        rate(5f)
        // The first five-star rating opens the store page for this package.
        assertEquals("market://details?id=" + activity.packageName, shadowOf(activity).nextStartedActivity.dataString)

        // A second five-star rating goes to the in-app review instead: the saved type is inapprate
        // and no activity starts.
        rate(5f)
        assertEquals("inapprate", AppRateManager.getPrefs(activity).getString("last_apprate_type", null))
        assertNull(shadowOf(activity).nextStartedActivity)

        // Three stars open a dialog titled with the feedback string.
        rate(3f)
        assertEquals(activity.getString(R.string.feedback), dialogTitle(latestDialog()))
    }

    /** The app's dialogs are AppCompat ones, which Robolectric's ShadowAlertDialog does not track. */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog

    /**
     * Reads AppCompat's alertTitle view, and returns null when the dialog has no such view.
     */
    private fun dialogTitle(dialog: androidx.appcompat.app.AlertDialog) =
        dialog.findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle)?.text?.toString()
}
