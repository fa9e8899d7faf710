package app.download.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.widget.RatingBar;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.facebook.appevents.AppEventsCommon;
import com.ironsource.adapters.ironsource.IronSourceLogger;

import app.settings.AppPreferences;
import app.util.AppRateManager;
import callbacks.ReviewAction;
import review.PlayReviewContext;
import review.ReviewManager;
import tasks.CompleteListenerEntry;
import tasks.MainThreadExecutor;
import tasks.Task;
import tasks.TaskExecutors;
import util.DialogRef;

/**
 * Handles a star rating from the rate dialog. The dialog is dismissed on every path.
 */
public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

   public final Activity activity;
   public final DialogRef dialog;

   public RatingChangeListener(Activity activity, DialogRef dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   @Override
   public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {

      final Activity activity = this.activity;
      final DialogRef dialog = this.dialog;

      // Fractional ratings are truncated, e.g. 4.5 becomes 4, so only a full 5 takes the store
      // path.
      final int starsInt = (int) ratingValue;
      // Throws ClassCastException if the activity is not an AppCompatActivity.
      final AppCompatActivity activityCompat = (AppCompatActivity) activity;

      final Context contextAppCompact = activityCompat.getApplicationContext();

      final SharedPreferences prefsSharedPreferences = AppRateManager.getPrefs(contextAppCompact);
      final SharedPreferences.Editor prefsEditor = prefsSharedPreferences.edit();
      // Saved on every change; fromUser is ignored.
      prefsEditor.putInt("last_apprate_stars_value", starsInt);
      prefsEditor.apply();

      final Bundle bundle = new Bundle();
      bundle.putString("stars_rating", "stars_" + starsInt);
      AppEventsCommon.logEvent("appRateDialogGivenStars", bundle);
      AppEventsCommon.logEvent("appRateDialogGivenStars_" + starsInt);

      if (starsInt == 5) {

         final InAppRateUtils rateUtils = new InAppRateUtils();

         final Context contextApplication = activityCompat.getApplicationContext();

         final SharedPreferences sharedPreferences = AppRateManager.getPrefs(contextApplication);
         final String lastApprateType = sharedPreferences.getString("last_apprate_type", "");
         final String lastApprateTypeDef = lastApprateType != null ? lastApprateType : "";

         // The in-app review runs only when the last type was "playstore", and then "inapprate" is
         // saved. The next 5-star rating therefore opens the store again, so the two alternate.
         if ("playstore".equals(lastApprateTypeDef)) {

            final long currentDate = IronSourceLogger.currentTime();
            final SharedPreferences prefs = AppPreferences.prefs;

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_inapp_review_showed_date", currentDate);
            editor.apply();
            AppEventsCommon.logEvent("appRateDialogOpenInAppRate");

            final LaunchReviewFlow launcher = new LaunchReviewFlow(rateUtils, activity);

            final Context contextAppicationInner = activity.getApplicationContext();
            final Context applicationContext = contextAppicationInner.getApplicationContext();

            // Falls back to the activity's context if the application context is null.
            final ReviewManager reviewManager = new ReviewManager(new PlayReviewContext(applicationContext != null ? applicationContext : contextAppicationInner));
            rateUtils.reviewManager = reviewManager;

            final Task launchFlow = reviewManager.requestReviewFlow();
            final ReviewAction reviewAction = new ReviewAction(rateUtils, launcher, 24);

            final MainThreadExecutor executor = TaskExecutors.MAIN_THREAD;
            // ReviewAction is queued on the main-thread executor, then the listener queue is
            // flushed.
            launchFlow.listeners.enqueue(new CompleteListenerEntry(executor, reviewAction));
            launchFlow.flushListeners();

            final Context contextSettingPref = activityCompat.getApplicationContext();
            AppRateManager.saveRateType(contextSettingPref, "inapprate");

         } else {
            AppEventsCommon.logEvent("appRateDialogOpenPlayStore");
            final String appPackageName = activity.getPackageName();

            try {
               // If no app handles the market scheme, startActivity throws
               // ActivityNotFoundException and the web URL is opened instead.
               activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

            } catch (Exception e) {
               activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

            final Context context = activityCompat.getApplicationContext();
            AppRateManager.saveRateType(context, "playstore");
         }

      } else {
         // Any rating below 5, including 0, opens the feedback dialog.
         DownloadUtils.instance.showFeedbackDialog(activity);
      }

      final Object dialogInner = dialog.element;

      ((AlertDialog) dialogInner).dismiss();
   }
}
