package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.webbrowser

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import app.browser.BookmarkHistoryFragment
import download.video.tiktok.nowatermark.tiktokdownloader.R

/**
 * The browser's bookmarks and history (BookmarkHistoryFragment). The "tab" extra ("history")
 * picks the tab; a row opened here returns its address to the browser as the "url" extra.
 */
class WebBrowserBookmarkAndHistoryActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_browser_bookmark_and_history)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        if (savedInstanceState == null) {
            val fragment = BookmarkHistoryFragment().apply {
                arguments = Bundle().apply { putString("tab", intent.getStringExtra("tab") ?: "bookmark") }
            }
            supportFragmentManager.beginTransaction().replace(R.id.fragmentContainer, fragment).commitNow()
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    fun openUrl(url: String) {
        setResult(Activity.RESULT_OK, Intent().putExtra("url", url))
        finish()
    }
}
