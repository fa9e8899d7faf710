package app.handlers;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.onesignal.d3_2;

import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;

public final class MainNavigationListener implements BottomNavigationView.b_2, d3_2.t_2
{
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }
}
