/*
 * Shows the private folder's file list once the PIN has been accepted, with a menu to change the
 * PIN. onCreate puts the fragment into the frame, and the menu handlers either open the PIN screen
 * or leave.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import app.handlers.PrivateFilesFragmentFactory
import download.video.tiktok.nowatermark.tiktokdownloader.R

/** The private folder's files (the downloaded list with showPrivateFiles), opened after the PIN. */
class PrivateFolderDownloadedFilesActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_private_folder_downloaded_files)
        supportActionBar?.setTitle(R.string.private_folder)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // Only on first creation. After a recreation the fragment manager restores the fragment
        // itself, so replacing it again would rebuild the list for nothing.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.frameLayoutPrivateFiles, PrivateFilesFragmentFactory() as Fragment)
                .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.private_folder_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the PIN screen in "change_pin" mode on top of this one. This screen stays open
            // beneath it.
            R.id.action_change_pin -> {
                startActivity(Intent(this, PrivateFolderLoginActivity::class.java).putExtra("mode", "change_pin"))
                return true
            }
            android.R.id.home -> {
                finish()
                return true
            }
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item)
    }
}
