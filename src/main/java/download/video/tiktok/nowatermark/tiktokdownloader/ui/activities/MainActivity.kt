package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.config.AppConfig
import app.handlers.BackPressKeyListener
import app.handlers.MainActivityTask
import app.handlers.MainNavigationListener
import app.prefs.AppPreferences
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.trendyol.medusalib.navigator.MultipleStackNavigator
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityMainBinding
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.BottomsheetAppBackpressExitWarnBinding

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
    @JvmField
    var dialogShowing = false
    var exitOnBackPress = false
    var rateDialogChecked = false

    /** The tabs' root fragments, in the order of the bottom navigation's items. */
    val rootFragments: List<() -> Fragment> = listOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppPreferences.init(applicationContext)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        navigator = MultipleStackNavigator(supportFragmentManager, R.id.frameLayoutHome, rootFragments)
        navigator.initialize(savedInstanceState)
        binding.bottomNavigationView.setOnNavigationItemSelectedListener(MainNavigationListener(this))

        backpressExitBottomSheetDialog = BottomSheetDialog(this).apply {
            setContentView(BottomsheetAppBackpressExitWarnBinding.inflate(layoutInflater).root)
            setOnKeyListener(BackPressKeyListener(this@MainActivity))
            setOnDismissListener { exitOnBackPress = false }
        }

        if (AppConfig.REDIRECT_TO_NEW_APP) {
            Handler(Looper.getMainLooper()).post(MainActivityTask(this, 3))
            return
        }
        handleShareIntent(intent)
        refreshDownloadCounter()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleShareIntent(intent)
    }

    private fun handleShareIntent(intent: Intent?) {
        if (intent?.action == Intent.ACTION_SEND && intent.type == "text/plain") {
            shareUrl = intent.getStringExtra(Intent.EXTRA_TEXT)
            binding.bottomNavigationView.selectedItemId = R.id.navigation_download
            Handler(Looper.getMainLooper()).post(MainActivityTask(this, 1))
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        navigator.onSaveInstanceState(outState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main_menu, menu)
        return true
    }

    override fun onBackPressed() {
        if (navigator.canGoBack()) {
            navigator.goBack()
        } else if (!exitOnBackPress) {
            exitOnBackPress = true
            backpressExitBottomSheetDialog.show()
        } else {
            super.onBackPressed()
        }
    }

    fun showActionBar() {
        supportActionBar?.show()
    }

    fun hideActionBar() {
        supportActionBar?.hide()
    }

    /** Re-counts the active downloads on the main thread. */
    fun refreshDownloadCounter() {
        Handler(Looper.getMainLooper()).post(MainActivityTask(this, 0))
    }

    fun setDownloadCount(count: Int) {
        updateBadgeForDownloadFragment(count)
    }

    fun updateBadgeForDownloadFragment(count: Int) {
        if (count > 0) {
            binding.bottomNavigationView.getOrCreateBadge(R.id.navigation_download).number = count
        } else {
            binding.bottomNavigationView.removeBadge(R.id.navigation_download)
        }
    }

    /** A finished download marks the files tab until it is opened. */
    fun updateBadgeForDownloadedItemsFragment() {
        if (binding.bottomNavigationView.selectedItemId == R.id.navigation_downloaded) {
            binding.bottomNavigationView.removeBadge(R.id.navigation_downloaded)
        } else {
            binding.bottomNavigationView.getOrCreateBadge(R.id.navigation_downloaded)
        }
    }
}
