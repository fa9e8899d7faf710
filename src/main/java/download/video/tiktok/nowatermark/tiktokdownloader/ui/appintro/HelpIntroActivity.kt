/*
 * Turns the configured help entries into a swipeable page list with Skip and Next/Done buttons.
 * onCreate first fills pages and then builds the view tree in code. Next, the adapter and the page
 * callback all read that same list, so it must be complete before the adapter is set. Next either
 * advances the pager or closes the screen on the last page.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityHelpIntroBinding
import org.json.JSONArray
import org.json.JSONObject

/**
 * The "how to use" pages. Extra "type" names the app type whose pages to show: AppConfig.HELP_VIDEOS
 * maps it to a list of pages {"title", "description", "url", "content_type" (image, gif, video or
 * text), "preview_image_url"}; without pages for it, one built-in text page is shown. Extra
 * "show_skip" adds a Skip button.
 */
class HelpIntroActivity : AppCompatActivity() {
    lateinit var binding: ActivityHelpIntroBinding
    lateinit var pager: ViewPager2
    val pages = ArrayList<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityHelpIntroBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Any extra value is turned into text, so an Int or a String type both work. A missing
        // extra gives "".
        val type = intent.extras?.get("type")?.toString() ?: ""
        // A missing key or a value that is not an array yields an empty array.
        val items = AppConfig.HELP_VIDEOS.optJSONArray(type) ?: JSONArray()
        for (i in 0 until items.length()) {
            // Entries that are not JSON objects are skipped.
            items.optJSONObject(i)?.let { pages.add(it) }
        }
        // Pages stay non-empty from here on, so pages.size - 1 is at least 0.
        if (pages.isEmpty()) {
            pages.add(JSONObject().put("title", getString(R.string.help_default_title))
                .put("description", getString(R.string.help_default_description)).put("content_type", "text"))
        }

        // The layout is only a root: the pager and the button bar are added to it here.
        val column = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        binding.root.addView(column, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        pager = ViewPager2(this).apply { id = View.generateViewId() }
        // Height 0 with weight 1 lets the pager take all the height above the button row.
        column.addView(pager, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        val buttons = LinearLayout(this).apply { orientation = LinearLayout.HORIZONTAL }
        column.addView(buttons, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val skip = AppCompatButton(this).apply { setText(R.string.skip) }
        // INVISIBLE rather than GONE keeps Skip's half of the row, so Next stays on the right
        // side.
        skip.visibility = if (intent.getBooleanExtra("show_skip", false)) View.VISIBLE else View.INVISIBLE
        skip.setOnClickListener { finish() }
        buttons.addView(skip, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val next = AppCompatButton(this)
        next.setOnClickListener {
            // With 3 pages, a tap on page 1 moves to page 2, and a tap on page 2 finishes.
            if (pager.currentItem < pages.size - 1) pager.currentItem = pager.currentItem + 1 else finish()
        }
        buttons.addView(next, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        pager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = pages.size

            override fun createFragment(position: Int): Fragment {
                val page = pages[position]
                // An empty "url" or "preview_image_url" is passed as null. A missing
                // "content_type" becomes "image".
                return CustomAppIntroFragment.newInstance(
                    page.optString("title"),
                    page.optString("description"),
                    page.optString("url").takeIf { it.isNotEmpty() },
                    page.optString("content_type", "image"),
                    null,
                    page.optString("preview_image_url").takeIf { it.isNotEmpty() }
                )
            }
        }
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                // The last page shows Done and every other page shows Next.
                next.setText(if (position == pages.size - 1) R.string.done else R.string.next)
            }
        })
        // Sets the label for the first page directly; a single page starts with Done.
        next.setText(if (pages.size == 1) R.string.done else R.string.next)
    }
}
