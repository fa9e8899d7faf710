package app.handlers;

import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.NonNull;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import download.video.tiktok.nowatermark.tiktokdownloader.R;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;

/**
 * Switches the main screen to the tab of the chosen bottom navigation item; the items stand in
 * the order of MainActivity's root fragments. Opening the files tab clears its badge.
 */
public final class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener
{
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        Menu menu = activity.binding.bottomNavigationView.getMenu();
        int index = -1;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getItemId() == item.getItemId()) {
                index = i;
            }
        }
        if (index < 0 || index >= activity.getRootFragments().size()) {
            return false;
        }
        activity.navigator.switchTab(index);
        if (item.getItemId() == R.id.navigation_downloaded) {
            activity.binding.bottomNavigationView.removeBadge(R.id.navigation_downloaded);
        }
        activity.invalidateOptionsMenu();
        return true;
    }
}
