/*
 * Hosts the main screen. Each entry in tabs becomes a fragment stack in a MultipleStackNavigator
 * over frameLayoutHome, and the bottom navigation is trimmed to those entries. Work that should
 * run after the current main-thread message is posted as a MainActivityTask carrying this activity
 * and an int code. Back first unwinds the navigator, then shows the exit sheet, then leaves.
 * onResume claims PremiumManager.onPurchaseResult each time the screen returns, and the badge
 * helpers keep the download and files tab markers current.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.config.AppConfig
import app.handlers.AdDisplayListener
import app.handlers.BackPressKeyListener
import app.handlers.BrowserFragmentFactory
import app.handlers.DialogDismissListener
import app.handlers.DownloadedItemsFragmentFactory
import app.handlers.DownloadFragmentFactory
import app.handlers.MainActivityTask
import app.handlers.MainNavigationListener
import app.handlers.PurchaseResultHandler
import app.handlers.VeldaTixFragmentFactory
import app.handlers.WatchAdCountDownTimer
import app.premium.PremiumManager
import app.prefs.AppPreferences
import app.util.AppRateManager
import com.facebook.appevents.AppEventsCommon
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.trendyol.medusalib.navigator.MultipleStackNavigator
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityMainBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.BottomsheetAppBackpressExitWarnBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogViewBuyPremiumWarnBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogViewDownloadQuotaWatchAdBinding
import kotlin.jvm.internal.Ref

/**
 * The main screen: the tabs of the bottom navigation (each a fragment stack), the action bar with
 * the options menu, the exit sheet on back, and links shared from other apps.
 */
class MainActivity : AppCompatActivity() {
    lateinit var binding: ActivityMainBinding
    lateinit var navigator: MultipleStackNavigator
    lateinit var backpressExitBottomSheetDialog: BottomSheetDialog

    /** The link of an ACTION_SEND intent, handed to the download tab. */
    @JvmField
    var shareUrl: String? = null
    /**
     * Set to true when showWatchAdDialog opens its dialog. The dismiss listener of that dialog is
     * given this activity.
     */
    @JvmField
    var dialogShowing = false
    /**
     * Set when the exit sheet is shown and cleared when it is dismissed. onBackPressed leaves the
     * activity only while it is true.
     */
    var exitOnBackPress = false
    /**
     * Makes appRate run its check at most once per activity instance.
     */
    var rateDialogChecked = false

    /** Each tab: its bottom navigation item and the provider of its root fragment. */
    val tabs: List<Pair<Int, () -> Fragment>> = listOf(
        R.id.navigation_download to { DownloadFragmentFactory() as Fragment },
        R.id.navigation_browser to { BrowserFragmentFactory() as Fragment },
        R.id.navigation_downloaded to { DownloadedItemsFragmentFactory() as Fragment },
        R.id.navigation_stories to { VeldaTixFragmentFactory() as Fragment },
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.init(applicationContext)
        // Analytics, also for a MainActivity restored without the splash.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        val tabItems = tabs.map { it.first }
        // Item IDs are collected first and removed afterwards, so the bottom bar keeps only items
        // that have an entry in tabs, in their menu order.
        binding.bottomNavigationView.menu.let { menu ->
            (menu.size() - 1 downTo 0).map { menu.getItem(it).itemId }.filter { it !in tabItems }.forEach { menu.removeItem(it) }
        }
        // The navigator's tab indexes follow the order of tabs, which is why onBackPressed maps
        // getCurrentTab() back to an item ID through that list.
        navigator = MultipleStackNavigator(supportFragmentManager, R.id.frameLayoutHome, tabs.map { it.second })
        // The saved state lets the navigator rebuild its stacks after recreation.
        // onSaveInstanceState writes it.
        navigator.initialize(savedInstanceState)
        binding.bottomNavigationView.setOnNavigationItemSelectedListener(MainNavigationListener(this))

        // The exit sheet is built once and reused for every back press at the root of a stack.
        backpressExitBottomSheetDialog = BottomSheetDialog(this).apply {
            setContentView(BottomsheetAppBackpressExitWarnBinding.inflate(layoutInflater).root)
            setOnKeyListener(BackPressKeyListener(this@MainActivity))
            // However the sheet closes, the flag is cleared, so the next back press at a root
            // shows the sheet again instead of exiting.
            setOnDismissListener { exitOnBackPress = false }
        }

        // With the redirect on, only the redirect task is posted, and the share intent and
        // download count are skipped.
        if (AppConfig.REDIRECT_TO_NEW_APP) {
            Handler(Looper.getMainLooper()).post(MainActivityTask(this, 3))
            return
        }
        // Handles the intent that started this activity. Later intents arrive in onNewIntent.
        handleShareIntent(intent)
        refreshDownloadCounter()
    }

    /** Purchase answers come here whenever the main screen is in front (Settings takes them while it is). */
    override fun onResume() {
        super.onResume()
        // Installed again on every resume, so a handler swapped in by another screen, such as
        // BuyPremiumActivity's wrapper when no answer came, is replaced once the user returns
        // here.
        PremiumManager.onPurchaseResult = PurchaseResultHandler(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    private fun handleShareIntent(intent: Intent?) {
        // Only plain-text shares are taken. If EXTRA_TEXT is absent, shareUrl becomes null.
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            shareUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
            // The download tab is selected first, and the task is posted so it runs after the
            // current message, once that selection has been handled.
            binding.bottomNavigationView.selectedItemId = R.id.navigation_download
            Handler(Looper.getMainLooper()).post(MainActivityTask(this, 1))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saves the navigator's stacks for the restore done by initialize in onCreate.
        navigator.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        // The gift item shows only when the config allows it and the user is not premium. This is
        // checked when the menu is built, so later changes appear only once the menu is created
        // again.
        menu.findItem(R.id.navigation_gift).isVisible = AppConfig.SHOW_GIFT_AD_IN_TOOLBAR && !PremiumManager.isPremium()
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.navigation_private_folder) {
            startActivity(Intent(this, PrivateFolderLoginActivity::class.java))
            return true
        }
        if (item.itemId == R.id.navigation_gift) {
            showWatchAdDialog()
            return true
        }
        if (item.itemId == R.id.navigation_settings) {
            startActivity(Intent(this, PreferencesActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBackPressed() {
        if (navigator.canGoBack()) {
            navigator.goBack()
            // goBack may switch tabs, so the checked item is synced from the navigator's current
            // index. tabs[index].first is the item ID, so index 1 checks navigation_browser.
            binding.bottomNavigationView.menu.findItem(tabs[navigator.getCurrentTab()].first).isChecked = true
        } else if (!exitOnBackPress) {
            exitOnBackPress = true
            backpressExitBottomSheetDialog.show()
        } else {
            // A back press while the flag is still set leaves the activity the normal way.
            super.onBackPressed()
        }
    }

    /** The automatic rate prompt, tried once per main screen (AppRateManager decides when). */
    fun appRate() {
        if (rateDialogChecked) return
        rateDialogChecked = true
        AppRateManager.shouldShowRateDialog(this)
    }

    /** The rewarded-ad offer: the quota dialog (counts down, then watches the ad itself) or, without quota, buy premium or watch an ad. */
    fun showWatchAdDialog() {
        // The ref lets listeners built before the dialog exists reach it once it has been shown.
        val dialog = Ref.ObjectRef<AlertDialog>()
        val watchAd = View.OnClickListener {
            val ad = AppConfig.rewardedAd
            // If no rewarded ad is loaded, the tap just closes the dialog.
            if (ad != null) ad.show(this, AdDisplayListener(dialog, this)) else dialog.element?.dismiss()
        }
        if (AppConfig.DOWNLOAD_QUOTA_ENABLED) {
            val quota = DialogViewDownloadQuotaWatchAdBinding.inflate(layoutInflater)
            val timer = WatchAdCountDownTimer(quota, this)
            // Both buttons stop the countdown before acting on the choice.
            quota.buttonWatchAd.setOnClickListener { timer.cancel(); watchAd.onClick(it) }
            quota.textViewButtonNo.setOnClickListener { timer.cancel(); dialog.element?.dismiss() }
            dialog.element = AlertDialog.Builder(this).setView(quota.root).show()
            // The countdown starts only after its dialog is on screen.
            timer.start()
        } else {
            val warn = DialogViewBuyPremiumWarnBinding.inflate(layoutInflater)
            // The dialog is closed before the purchase screen opens.
            warn.buttonBuyPremium.setOnClickListener { dialog.element?.dismiss(); PremiumManager.buy(this) }
            warn.buttonWatchAd.setOnClickListener(watchAd)
            warn.textViewButtonNo.setOnClickListener { dialog.element?.dismiss() }
            dialog.element = AlertDialog.Builder(this).setView(warn.root).show()
        }
        // dialog.element is set in both branches, so the dismiss listener below is always
        // attached. It gets this activity and the code 0.
        dialogShowing = true
        dialog.element?.setOnDismissListener(DialogDismissListener(this, 0))
    }

    fun showActionBar() {
        supportActionBar?.show()
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }

    /** Re-counts the active downloads on the main thread. */
    fun refreshDownloadCounter() {
        // Posted to the main looper, so it is safe to call from another thread and runs after the
        // current main-thread message.
        Handler(Looper.getMainLooper()).post(MainActivityTask(this, 0))
    }

    fun setDownloadCount(count: Int) {
        updateBadgeForDownloadFragment(count)
    }

    fun updateBadgeForDownloadFragment(count: Int) {
        // A count of 0 or less removes the badge instead of showing 0. A count of 3 shows 3.
        if (count > 0) {
            binding.bottomNavigationView.getOrCreateBadge(R.id.navigation_download).number = count
        } else {
            binding.bottomNavigationView.removeBadge(R.id.navigation_download)
        }
    }

    /** A finished download marks the files tab until it is opened. */
    fun updateBadgeForDownloadedItemsFragment() {
        // If the files tab is already selected, its badge is removed. Otherwise a badge with no
        // number is created, or the existing one is kept.
        if (binding.bottomNavigationView.selectedItemId == R.id.navigation_downloaded) {
            binding.bottomNavigationView.removeBadge(R.id.navigation_downloaded)
        } else {
            binding.bottomNavigationView.getOrCreateBadge(R.id.navigation_downloaded)
        }
    }
}
