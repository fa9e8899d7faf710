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
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityLoginTwitterBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import org.json.JSONObject
import app.logging.ErrorLogger
import app.prefs.AppPreferences
import com.facebook.appevents.AppEventsCommon

/**
 * Hosts the login page in a WebView and only finishes with RESULT_OK once a page under
 * twitter.com/home has loaded and a cookie string was read for it; that string is passed to
 * AppPreferences.setTwitterCookie, which the next Twitter extraction sends.
 */
class LoginTwitterActivity : AppCompatActivity() {

    // View Binding instance
    private lateinit var binding: ActivityLoginTwitterBinding

    // Coroutine scope for background work (IO context)
    private val ioScope = CoroutineScope(Dispatchers.IO)
    private var jobForIoScope: Job? = null

    private var twitterRequestDatas: JSONObject? = null
    // Stores cookie string for the session
    private var cookieStr: String? = null

    // ================= LIFECYCLE =================

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityLoginTwitterBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Setup toolbar
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Show Twitter login URL
        binding.textViewUrl.text = "https://twitter.com/i/flow/login"

        // Initialize WebView and WebViewClient
        bindData()
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("openScreenTwitterLoginWebView", null)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // The Up button finishes without calling setResult, so the caller gets
            // RESULT_CANCELED.
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    // ================= WEBVIEW SETUP =================

    @SuppressLint("SetJavaScriptEnabled")
    private fun bindData() {
        binding.webview.settings.apply {
            loadsImagesAutomatically = true
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = true
            javaScriptEnabled = true
            domStorageEnabled = true
            // Every request from this WebView reports this desktop Chrome user agent instead of
            // the device default.
            userAgentString =
                "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/115.0.0.0 Safari/537.36"
        }

        // Load Twitter login page
        binding.webview.loadUrl("https://twitter.com/i/flow/login")

        // Clear previous cookies
        CookieManager.getInstance().removeAllCookies { booleans ->
            onCookiesRemoved(booleans)
        }

        // Custom WebViewClient to handle page events
        binding.webview.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                super.onLoadResource(view, url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                this@LoginTwitterActivity.binding.progressBar.visibility = View.GONE

                // If user is on home timeline, extract cookies
                if (isNotBlank(url) && url.contains("twitter.com/home")) {
                    // If cookie() throws, cookieStr keeps its earlier value (null at first), so
                    // the activity stays open.
                    try {
                        cookie(url)
                    } catch (ignored: Exception) {
                        ErrorLogger.log(ignored)
                    }
                    // If cookies are present, save and finish activity
                    cookieStr?.let { cookie ->
                        AppPreferences.setTwitterCookie(cookie)
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }
            }

            override fun onPageStarted(view: WebView, urlNewString: String, bitmap: Bitmap?) {
                super.onPageStarted(view, urlNewString, bitmap)
                this@LoginTwitterActivity.binding.progressBar.visibility = View.VISIBLE
            }

            // Every link is loaded in this same WebView; returning true skips the default handling
            // of the navigation.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                binding.webview.loadUrl(url)
                return true
            }

        }
    }

    // Called when cookies are removed (no-op)
    private fun onCookiesRemoved(booleans: Boolean?) {

    }
    // ================= JSON PARSING =================

    private fun parsingUserData() {
    }

    // ================= COOKIE HANDLING =================

    // Extracts cookies from the current page and stores them
    private fun cookie(currentLoadPageUrl: String) {

        // Hide progress bar after page is fully loaded
        this@LoginTwitterActivity.binding.progressBar.visibility = View.GONE

        // Writes in-memory cookies to storage before they are read below.
        CookieManager.getInstance().flush()

        // Get cookies for the current page
        val cookieManager = CookieManager.getInstance()
        val cookies = cookieManager.getCookie(currentLoadPageUrl)

        // Keep cookies for this session
        this.cookieStr = cookies
    }

    // ================= COMPANION OBJECT =================

    companion object {
        // True when the string is non-null and still non-empty after trimming characters up to ' '
        fun isNotBlank(input: String?): Boolean = input != null && input.trim { it <= ' ' }.isNotEmpty()
    }
}
