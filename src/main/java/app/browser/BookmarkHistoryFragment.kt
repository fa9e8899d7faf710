/*
 * Shows bookmarks and history as two pages of a pager with linked tabs, plus a banner ad slot
 * below them. The view binding is created in onCreateView and read in onViewCreated, so the
 * lateinit binding is only set because the fragment lifecycle runs them in that order. The
 * optional "tab" argument picks which page starts selected.
 */
package app.browser

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayoutMediator
import app.config.AppConfig
import app.databinding.FragmentWebBrowserBookmarkHistoryContainerBinding as BookmarkHistoryBinding
import download.video.tiktok.nowatermark.tiktokdownloader.R

class BookmarkHistoryFragment: Fragment() {
    /**
     * Assigned in onCreateView; reading it before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var binding: BookmarkHistoryBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives "bookmark" when the key is absent, and null when there are no arguments at all;
        // both leave the first tab selected.
        val selectedTabKey = arguments?.getString("tab", "bookmark")

        binding.viewPager.apply {
            adapter = WebBrowserPagerAdapter(requireActivity().applicationContext, this@BookmarkHistoryFragment)
        }
        // Tabs are labelled by pager position: position 0 gets the bookmark string and every other
        // position gets the history string, so this must match the adapter's page order.
        TabLayoutMediator(binding.tabLayout, binding.viewPager) { tab, position ->
            tab.text = getString(if (position == 0) R.string.bookmark else R.string.history)
        }.attach()
        // Only the exact value "history" switches to index 1; any other value, including null,
        // keeps the first tab.
        if (selectedTabKey == "history") {
            binding.tabLayout.selectTab(binding.tabLayout.getTabAt(1))
        }
        if (AppConfig.adsEnabled) {
            // The container is hidden only when the banner is hidden and not forced; otherwise the
            // shared banner is placed in it, and nothing happens when no banner object exists.
            if (!AppConfig.isBannerForced && AppConfig.isBannerHidden) {
                binding.bannerContainer.visibility = View.GONE
            } else {
                AppConfig.bannerAd?.showAdIn(requireActivity(), binding.bannerContainer)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BookmarkHistoryBinding.bind(layoutInflater.inflate(
            R.layout.fragment_web_browser_bookmark_history_container,
            null,
            false
        ))
        return binding.root
    }

    companion object{
        const val DEFAULT_INDEX = 0
    }
}
