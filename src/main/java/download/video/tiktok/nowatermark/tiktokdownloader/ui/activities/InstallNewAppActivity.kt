/*
 * Shows one full-screen view, and any tap on it opens the store listing for
 * AppConfig.NEW_APP_PACKAGE_NAME.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityInstallNewAppBinding

/** Shown instead of the app when the remote config redirects to the new app: a tap opens its store page. */
class InstallNewAppActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityInstallNewAppBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The whole root is the tap target, and the package name is read again on each tap.
        binding.root.setOnClickListener {
            val packageName = AppConfig.NEW_APP_PACKAGE_NAME
            try {
                // The market scheme is tried first. If no installed app handles it, the
                // ActivityNotFoundException leads to the same listing on the store's web page,
                // opened by the same package name.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
            } catch (e: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
            }
        }
    }
}
