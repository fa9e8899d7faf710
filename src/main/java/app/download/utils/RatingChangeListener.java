/*
 * Handles a star rating chosen in the rate dialog by saving the star count, logging analytics
 * events, routing by rating and finally dismissing the dialog. Five stars open either the Play
 * Store listing or the in-app review flow, alternating through the saved rate type, while any
 * lower rating shows the feedback dialog. The dialog is held in a Ref.ObjectRef, so it can be
 * assigned after this listener is built as long as it is set before a rating change arrives.
 */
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

import app.prefs.AppPreferences;
import app.util.AppRateManager;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.concurrent.Executor;

import kotlin.jvm.internal.Ref;

public final class RatingChangeListener implements RatingBar.OnRatingBarChangeListener {

   public final Activity activity;
   public final Ref.ObjectRef<AlertDialog> dialog;

   public RatingChangeListener(Activity activity, Ref.ObjectRef<AlertDialog> dialog) {
      this.activity = activity;
      this.dialog = dialog;
   }

   /**
    * This runs for every change, since fromUser is not checked, and the activity must be an
    * AppCompatActivity or the cast throws.
    */
   @Override
   public void onRatingChanged(RatingBar ratingBar, float ratingValue, boolean fromUser) {

      final Activity activity = this.activity;
      final Ref.ObjectRef<AlertDialog> dialog = this.dialog;

      // The cast truncates, so 4.5 stars becomes 4 and only a full 5.0 takes the five-star path.
      final int starsInt = (int) ratingValue;
      final AppCompatActivity activityCompat = (AppCompatActivity) activity;

      final Context contextAppCompact = activityCompat.getApplicationContext();

      final SharedPreferences prefsSharedPreferences = AppRateManager.getPrefs(contextAppCompact);
      final SharedPreferences.Editor prefsEditor = prefsSharedPreferences.edit();
      prefsEditor.putInt("last_apprate_stars_value", starsInt);
      prefsEditor.apply();

      final Bundle bundle = new Bundle();
      // For 3 stars this logs stars_rating=stars_3 and a second event named
      // appRateDialogGivenStars_3.
      bundle.putString("stars_rating", "stars_" + starsInt);
      AppEventsCommon.firebaseAnalyticWrapper.getFirebaseAnalytics().logEvent("appRateDialogGivenStars", bundle);
      AppEventsCommon.firebaseAnalyticWrapper.getFirebaseAnalytics().logEvent("appRateDialogGivenStars_" + starsInt, null);

      if (starsInt == 5) {

         final InAppRateUtils rateUtils = new InAppRateUtils();

         final Context contextApplication = activityCompat.getApplicationContext();

         final SharedPreferences sharedPreferences = AppRateManager.getPrefs(contextApplication);
         final String lastApprateType = sharedPreferences.getString("last_apprate_type", "");
         final String lastApprateTypeDef = lastApprateType != null ? lastApprateType : "";

         // Only the value playstore leads to the in-app review. This path saves inapprate and the
         // other path saves playstore, so repeated five-star ratings alternate between the two,
         // starting with the store when nothing is saved.
         if ("playstore".equals(lastApprateTypeDef)) {

            final long currentDate = System.currentTimeMillis();
            final SharedPreferences prefs = AppPreferences.prefs;

            final SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_inapp_review_showed_date", currentDate);
            editor.apply();
            AppEventsCommon.firebaseAnalyticWrapper.getFirebaseAnalytics().logEvent("appRateDialogOpenInAppRate", null);

            final LaunchReviewFlow launcher = new LaunchReviewFlow(rateUtils, activity);

            final Context contextAppicationInner = activity.getApplicationContext();
            final Context applicationContext = contextAppicationInner.getApplicationContext();

            // Falls back to the activity's application context if its own getApplicationContext()
            // returns null.
            final ReviewManager reviewManager = ReviewManagerFactory.create(applicationContext != null ? applicationContext : contextAppicationInner);
            rateUtils.reviewManager = reviewManager;

            final Task<ReviewInfo> launchFlow = reviewManager.requestReviewFlow();
            // If the request fails, nothing is shown and no error is reported.
            final OnCompleteListener<ReviewInfo> reviewAction = task -> { if (task.isSuccessful()) { rateUtils.setReviewInfo(task.getResult()); launcher.invoke(); } };

            final Executor executor = TaskExecutors.MAIN_THREAD;
            // Once the review info is there, the review flow is launched on the main thread.
            launchFlow.addOnCompleteListener(executor, reviewAction);

            final Context contextSettingPref = activityCompat.getApplicationContext();
            // The type is saved right away, before the review request completes, so it changes
            // even if the flow never opens.
            AppRateManager.saveRateType(contextSettingPref, "inapprate");

         } else {
            AppEventsCommon.firebaseAnalyticWrapper.getFirebaseAnalytics().logEvent("appRateDialogOpenPlayStore", null);
            final String appPackageName = activity.getPackageName();

            try {
               // Any exception from the market link, such as no app handling it, falls back to the
               // web listing, and that second start is not guarded.
               activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

            } catch (Exception e) {
               activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
            }

            final Context context = activityCompat.getApplicationContext();
            AppRateManager.saveRateType(context, "playstore");
         }

      } else {
         DownloadUtils.INSTANCE.showFeedbackDialog(activity);
      }

      final AlertDialog dialogInner = dialog.element;

      // This is reached on every path, so the dialog closes whatever the rating.
      dialogInner.dismiss();
   }
}
