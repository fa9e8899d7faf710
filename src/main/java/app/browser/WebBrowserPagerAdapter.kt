package app.browser

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter

class WebBrowserPagerAdapter(context: Context, fragment: Fragment) : FragmentStateAdapter(fragment) {

    // Each read gives a new fragment, since FragmentStateAdapter needs one for every createFragment.
    val historyFragment get() = WebBrowserHistoryFragment()
    val bookmarkFragment get() = WebBrowserBookmarkFragment()

    override fun getItemCount(): Int {
        return 2
    }

    /**
     * Position 0 gives bookmarks and every other position gives history. Each call returns a new
     * instance.
     */
    override fun createFragment(position: Int): Fragment {
        return if (position == 0) {
            bookmarkFragment
        } else {
            historyFragment
        }
    }
}
