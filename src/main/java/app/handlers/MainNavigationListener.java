/*
 * Maps a bottom navigation selection to a tab index by matching the item id against the first
 * element of each entry in the activity's tab list. The activity's navigator is then asked to
 * switch to that index.
 */
package app.handlers;

import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import download.video.tiktok.nowatermark.tiktokdownloader.R;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;

/**
 * Switches the main screen to the tab of the chosen bottom navigation item. Opening the files tab
 * clears its badge.
 */
public final class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener
{
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int index = -1;
        // The loop does not break, so if two tabs share an id the last match wins, and no match
        // leaves the index at -1.
        for (int i = 0; i < activity.getTabs().size(); i++) {
            if (activity.getTabs().get(i).getFirst() == item.getItemId()) {
                index = i;
            }
        }
        if (index < 0) {
            // Returning false tells the navigation view not to mark the item as selected.
            return false;
        }
        activity.navigator.switchTab(index);
        if (item.getItemId() == R.id.navigation_downloaded) {
            activity.binding.bottomNavigationView.removeBadge(R.id.navigation_downloaded);
        }
        // Invalidated so that the options menu is rebuilt for the newly shown tab.
        activity.invalidateOptionsMenu();
        return true;
    }
}
