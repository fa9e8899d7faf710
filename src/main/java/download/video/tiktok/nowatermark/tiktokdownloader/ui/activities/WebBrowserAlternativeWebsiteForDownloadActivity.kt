package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.trendyol.medusalib.navigator.MultipleStackNavigator
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityWebBrowserAlternativeWebsiteForDownloadBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.WebBrowserAlternativeWebsiteFragment
import ads.AdSettings
import navigation.OnTabChangeListener
import animation.AnimationType
import helpers.FileNameHelper
import helpers.ImageHelper

/**
 * Shows one WebBrowserAlternativeWebsiteFragment, opened on the "url" extra, inside a
 * MultipleStackNavigator.
 */
class WebBrowserAlternativeWebsiteForDownloadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebBrowserAlternativeWebsiteForDownloadBinding
    private lateinit var fragments: List<() -> Fragment>
    private lateinit var medusaNavigator: MultipleStackNavigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebBrowserAlternativeWebsiteForDownloadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing extra becomes an empty string.
        val url: String = intent.getStringExtra("url") ?: ""

        // One non-null factory gives a one-element list, so the navigator has a single tab.
        fragments = listOfNotNull(
            { WebBrowserAlternativeWebsiteFragment.createFragment(url) },
        )
        medusaNavigator = MultipleStackNavigator(
            supportFragmentManager,
            R.id.frameLayoutHome,
            fragments,
            TabChangeListener(),
            animationType = AnimationType.FADE_IN_OUT
        )
        medusaNavigator.h(savedInstanceState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only results for request code 222 are handled here.
        if (requestCode == 222) {
            var permsGranted = true
            // A single denial makes the whole request count as denied. An empty grantResults
            // leaves permsGranted true.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permsGranted = false
                }
            }
            if (permsGranted) {
                // The app-open ad setting is applied 1000 ms later on the main thread.
                Handler(Looper.getMainLooper()).postDelayed({
                    AdSettings.appOpenAdManager()?.setEnable(AdSettings.isAdsEnabled())
                }, 1000)
                ImageHelper.showToast(getString(R.string.message_permission_granted), Toast.LENGTH_LONG, applicationContext)
            } else {
                Toast.makeText(applicationContext, getString(R.string.message_permission_denied), Toast.LENGTH_LONG).show()
                if(FileNameHelper.hasFilePermission(this))
                    ImageHelper.showDialog(this, "Allow File Permissions", getString(R.string.message_permission_denied))
            }
        }
    }

    /**
     * Tab changes need no action, since there is only one tab.
     */
    class TabChangeListener : OnTabChangeListener {
        override fun onTabChanged(position: Int) {

        }
    }
}
