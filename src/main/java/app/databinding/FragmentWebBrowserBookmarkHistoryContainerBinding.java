/*
 * Holds the views of the bookmarks/history tab screen: the tab strip, the page pager and a banner
 * slot. bind looks each one up once by id in an inflated layout, so callers read them as fields
 * and do not repeat the lookups.
 */
package app.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager2.widget.ViewPager2;

import com.google.android.material.tabs.TabLayout;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

/** The bookmarks/history tabs (fragment_web_browser_bookmark_history_container). */
public final class FragmentWebBrowserBookmarkHistoryContainerBinding {
    public final LinearLayout root;
    public final TabLayout tabLayout;
    public final ViewPager2 viewPager;
    public final RelativeLayout bannerContainer;

    private FragmentWebBrowserBookmarkHistoryContainerBinding(LinearLayout root, TabLayout tabLayout, ViewPager2 viewPager, RelativeLayout bannerContainer) {
        this.root = root;
        this.tabLayout = tabLayout;
        this.viewPager = viewPager;
        this.bannerContainer = bannerContainer;
    }

    /**
     * The root must be a LinearLayout, or the cast throws ClassCastException. An id missing from
     * the layout leaves its field null, because findViewById returns null.
     */
    public static FragmentWebBrowserBookmarkHistoryContainerBinding bind(View view) {
        return new FragmentWebBrowserBookmarkHistoryContainerBinding((LinearLayout) view, view.findViewById(R.id.tabLayout),
                view.findViewById(R.id.viewPager), view.findViewById(R.id.bannerContainer));
    }
}
