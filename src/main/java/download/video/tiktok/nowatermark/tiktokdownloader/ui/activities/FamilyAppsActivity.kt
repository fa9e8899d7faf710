/*
 * Builds a vertical list from the AppConfig.FAMILY_APPS JSON array, shown under a toolbar with an
 * up arrow. The adapter gets the parsed objects, this activity and a click listener built with it.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import app.config.AppConfig
import app.handlers.FamilyAppClickListener
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityFamilyAppsBinding
import download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters.FamilyAppsListItemAdapter

/** The family apps of the remote config (AppConfig.FAMILY_APPS): a tap opens the app, or its store page. */
class FamilyAppsActivity : AppCompatActivity() {
    lateinit var binding: ActivityFamilyAppsBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFamilyAppsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val familyApps = AppConfig.FAMILY_APPS
        // optJSONObject returns null for entries that are not objects, and mapNotNull drops them.
        // For example, [obj, 5, obj] yields two items, and an empty array gives an empty list.
        val items = (0 until familyApps.length()).mapNotNull { familyApps.optJSONObject(it) }
        binding.recyclerViewItems.layoutManager = LinearLayoutManager(this)
        binding.recyclerViewItems.adapter = FamilyAppsListItemAdapter(this, items, FamilyAppClickListener(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The up arrow enabled in onCreate arrives as android.R.id.home. Finishing returns to the
        // previous screen.
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
