/*
 * Runnable for the main activity whose mode picks one of five jobs. Mode 0 refreshes the shown
 * count of active downloads, and mode 1 hands the activity's shared URL to subscribers through the
 * default EventBus and logs it. Mode 2 shows the configured interstitial ad if one exists, mode 3
 * opens the install-new-app screen and closes this one, and any other mode toasts the reward
 * message and logs it. Each branch reads the activity's fields when run, not when the task is
 * constructed.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

import app.ads.AdInstance;
import app.config.AppConfig;
import app.data.DownloadManager;
import app.download.EventSetUrlAndExtract;
import app.download.utils.AnalyticsWrapper;
import download.video.tiktok.nowatermark.tiktokdownloader.R;
import org.greenrobot.eventbus.EventBus;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.InstallNewAppActivity;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class MainActivityTask implements Runnable
{
    /**
     * Fixed at construction, and every value above 3 reaches the reward branch.
     */
    public final int mode;
    public final MainActivity activity;
    public MainActivityTask(MainActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }
    @Override
    public final void run() {
        switch (mode){
            case 0 -> {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");

                DownloadManager downloadManager = DownloadManager.INSTANCE;
                // The count comes from the shared DownloadManager singleton, so it covers every
                // download that manager tracks, not only those started from this screen.
                int count = downloadManager.countActive();
                activity.setDownloadCount(count);
            }
            case 1 -> {
                // When we update url and extract from new share intent, we should do these jobs.
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");
                String url = activity.shareUrl;
                // A null shareUrl means there is nothing to extract, so nothing is posted or
                // logged.
                if (url != null) {
                    EventBus.getDefault().post(new EventSetUrlAndExtract(url));
                    AnalyticsWrapper wrapper = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                    // The analytics wrapper and its FirebaseAnalytics instance must both be set up
                    // before this runs. If either is unset, an
                    // UninitializedPropertyAccessException naming the field is thrown instead of
                    // logging.
                    if (wrapper == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                        throw null;
                    }
                    FirebaseAnalytics firebaseAnalytics = wrapper.firebaseAnalytics;
                    if (firebaseAnalytics == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                        throw null;
                    }

                    firebaseAnalytics.logEvent("openFromShareIntent", null);
                }
            }
            case 2 -> {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");

                AdInstance adInstance = AppConfig.interstitialAd;
                // With no ad loaded the step is skipped silently, and
                // AnalyticsInterstitialListener receives the ad's callbacks.
                if (adInstance != null) {
                    adInstance.show(activity, new AnalyticsInterstitialListener());
                }
            }
            case 3 -> {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(activity, "");

                activity.startActivity(new Intent(activity, InstallNewAppActivity.class));
                // Finishing right after the start takes the main activity off the back stack, so
                // Back does not return to it.
                activity.finish();
            }
            default -> {
                Context context = this.activity;
                Intrinsics.checkNotNullParameter(context, "");

                // AppConfig.rewardAmount fills the format placeholder of the string resource. For
                // example, a reward amount of 3 yields that message with 3 substituted.
                String toastMsg = context.getApplicationContext().getString(R.string.you_earn_full_speed_opportunities, new Object[]{AppConfig.rewardAmount});

                Toast.makeText(context, toastMsg, Toast.LENGTH_LONG).show();

                AnalyticsWrapper analyticsWrapper = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                if (analyticsWrapper == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                    throw null;
                }
                FirebaseAnalytics firebaseAnalytics = analyticsWrapper.firebaseAnalytics;
                if (firebaseAnalytics == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                    throw null;
                }

                firebaseAnalytics.logEvent("rewardedWatchAdFromNavigation", null);
            }
        }
    }
}
