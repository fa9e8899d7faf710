/*
 * Shows a web page for the "url" extra in one fragment, hosted by a multi-stack fragment navigator
 * that has a single tab. onCreate builds a list of fragment factories and hands it, with the
 * frameLayout container, to MultipleStackNavigator. It then calls initialize with the saved state.
 * The activity also handles the result of permission request 222: it re-enables the app-open ad
 * manager a second later when every permission was granted, and shows denial messages otherwise.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.trendyol.medusalib.navigator.MultipleStackNavigator
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityWebBrowserAlternativeWebsiteForDownloadBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.WebBrowserAlternativeWebsiteFragment
import app.config.AppConfig
import com.trendyol.medusalib.navigator.OnTabChangeListener
import transition.SlideDirection

class WebBrowserAlternativeWebsiteForDownloadActivity : AppCompatActivity() {

    private lateinit var binding: ActivityWebBrowserAlternativeWebsiteForDownloadBinding
    /**
     * Each entry is a factory, so a fragment is created only when the navigator asks for it.
     */
    private lateinit var fragments: List<() -> Fragment>
    private lateinit var medusaNavigator: MultipleStackNavigator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        binding = ActivityWebBrowserAlternativeWebsiteForDownloadBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // A missing "url" extra becomes an empty string, which is passed on to the fragment.
        val url: String = intent.getStringExtra("url") ?: ""

        // List order sets the tab positions; with one entry, the navigator has one tab, at
        // position 0.
        fragments = listOfNotNull(
            { WebBrowserAlternativeWebsiteFragment.newInstance(url) },
        )
        medusaNavigator = MultipleStackNavigator(
            supportFragmentManager,
            R.id.frameLayout,
            fragments,
            TabChangeListener(),
            animationType = SlideDirection.FADE_IN_OUT
        )
        // Must run after the navigator is built; it receives savedInstanceState so the navigator
        // can use state from a previous instance.
        medusaNavigator.initialize(savedInstanceState)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only request code 222 is handled here; results for other codes go only to super.
        if (requestCode == 222) {
            var permsGranted = true
            // Any entry that is not granted clears the flag. An empty grantResults array, which
            // the platform delivers when the request is interrupted, leaves the flag true.
            for (result in grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    permsGranted = false
                }
            }
            if (permsGranted) {
                // Runs on the main looper one second (1000 ms) later and applies the adsEnabled
                // value, so ads stay off if adsEnabled is false.
                Handler(Looper.getMainLooper()).postDelayed({
                    AppConfig.appOpenAdManager?.setEnable(AppConfig.adsEnabled)
                }, 1000)
                Toast.makeText(applicationContext, getString(R.string.message_permission_granted), Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(applicationContext, getString(R.string.message_permission_denied), Toast.LENGTH_LONG).show()
                // The dialog appears only when WRITE_EXTERNAL_STORAGE itself is granted, that is,
                // when a different requested permission was the one denied.
                if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                    AlertDialog.Builder(this).setTitle("Allow File Permissions").setMessage(getString(R.string.message_permission_denied)).setPositiveButton(android.R.string.ok, null).show()
            }
        }
    }

    class TabChangeListener : OnTabChangeListener {
        override fun onTabChanged(position: Int) {

        }
    }
}
