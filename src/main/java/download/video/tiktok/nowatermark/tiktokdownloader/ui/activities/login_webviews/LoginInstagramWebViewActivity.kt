package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.login_webviews

import android.annotation.SuppressLint
import android.app.Activity
import android.graphics.Bitmap
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import app.logging.ErrorLogger
import app.prefs.AppPreferences
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityLoginTwitterBinding

/**
 * The Instagram login page in a WebView (same layout as the Twitter login). Once a page of the site
 * outside /accounts/ has loaded with a session cookie, the cookie is stored for the account
 * (prefs insta_account_username and insta_account_cookie_<user>, read by the stories tab and
 * DownloadUtils.getInstagramCookie) and the screen finishes with RESULT_OK.
 */
class LoginInstagramWebViewActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginTwitterBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginTwitterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        binding.textViewUrl.text = LOGIN_URL
        bindData()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openScreenInstaLoginWebView", null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Up finishes without a result, so the caller gets RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun bindData() {
        binding.webview.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        binding.webview.webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                binding.progressBar.visibility = View.VISIBLE
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                binding.progressBar.visibility = View.GONE
                if (url.contains("instagram.com") && !url.contains("/accounts/")) {
                    try {
                        CookieManager.getInstance().flush()
                        saveCookie(CookieManager.getInstance().getCookie(url))
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                }
            }
        }
        binding.webview.loadUrl(LOGIN_URL)
    }

    /** Stores a cookie that carries a session; the account is named by its ds_user_id. */
    fun saveCookie(cookie: String?) {
        if (cookie == null || !cookie.contains("sessionid=")) return
        val user = cookie.split(";").map { it.trim() }
            .firstOrNull { it.startsWith("ds_user_id=") }?.substringAfter("=") ?: "instagram"
        AppPreferences.prefs.edit()
            .putString("insta_account_username", user)
            .putString("insta_account_cookie_$user", cookie)
            .apply()
        setResult(Activity.RESULT_OK)
        finish()
    }

    companion object {
        const val LOGIN_URL = "https://www.instagram.com/accounts/login/"
    }
}
