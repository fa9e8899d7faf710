/*
 * Splash-screen job chosen by mode. Mode 0 initialises the global AppConfig with the application
 * context. Any other mode waits for the activity's configsReady flag, marks the splash as finished
 * and opens the main screen. The waiting mode sleeps the thread that runs it for up to 1.5
 * seconds.
 */
package app.handlers;

import android.content.Context;
import android.content.Intent;

import app.config.AppConfig;
import app.logging.ErrorLogger;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.SplashActivity;
import kotlin.jvm.internal.Intrinsics;

public final class SplashRunnable implements Runnable{
    public final int mode;
    public final SplashActivity activity;
    public SplashRunnable(SplashActivity activity, int mode){
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                Context context = activity;
                Intrinsics.checkNotNullParameter(context, "");
                AppConfig appConfig = AppConfig.INSTANCE;
                Context applicationContext = context.getApplicationContext();
                Intrinsics.checkNotNullExpressionValue(applicationContext, "applicationContext");
                // The application context is passed because it outlives the splash activity, which
                // finishes soon after.
                appConfig.initWithContext(applicationContext);
            }
            default -> {
                SplashActivity splashActivity = activity;
                Intrinsics.checkNotNullParameter(splashActivity, "");

                try {
                    // Wait up to three times 500 ms for the remote config to arrive
                    for (int i = 0; i < 3; i++) {
                        // The flag is checked before each sleep, so a ready flag at the start
                        // means no wait and the longest wait is three sleeps of 500 ms.
                        if (splashActivity.configsReady) {
                            break;
                        } else {
                            Thread.sleep(500L);
                        }
                    }

                    // The main screen opens even when the configs never arrived, and the miss is
                    // only logged.
                    if (!splashActivity.configsReady) {
                        ErrorLogger.log("!isAppConfigLoadedFromFirebase");
                    }

                    AppConfig.splashFinished = true;
                    splashActivity.startActivity(new Intent(splashActivity, MainActivity.class));
                    splashActivity.finish();
                } catch (Exception e) {
                    splashActivity.startActivity(new Intent(splashActivity, MainActivity.class));
                    splashActivity.finish();
                }
            }
        }
    }
}
