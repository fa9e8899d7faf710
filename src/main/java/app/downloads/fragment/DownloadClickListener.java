/*
 * Routes clicks from DownloadFragment buttons by the type fixed at construction: extracting
 * download options from the URL field, pasting a clipboard link into that field, or forwarding the
 * click to imageView. Each path reads the fragment's binding or the shared analytics wrapper and
 * throws UninitializedPropertyAccessException if the one it needs is unset. Clicks should
 * therefore only arrive while the fragment's view is bound and analytics is set up.
 */
package app.downloads.fragment;

import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.fragment.app.FragmentActivity;

import app.databinding.PlayerLayoutBinding;
import app.download.utils.AnalyticsWrapper;
import app.download.utils.ViewUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

import kotlin.jvm.internal.Intrinsics;

/**
 * Click handler shared by several DownloadFragment buttons. Type 0 extracts from the typed URL, 1
 * fills the field from the clipboard's link, and any other value forwards the click to
 * imageView.
 */
public final class DownloadClickListener implements View.OnClickListener {
    public final DownloadFragment fragment;
    /**
     * Chooses the branch in onClick; every value other than 0 and 1 takes the default branch.
     */
    public final int type;

    public DownloadClickListener(DownloadFragment downloadFragment, int d) {
        this.type = d;
        this.fragment = downloadFragment;
    }

    @Override
    public final void onClick(View v) {

        switch (this.type) {
            case 0: {
                DownloadFragment downloadFragment = this.fragment;
                Intrinsics.checkNotNullParameter(downloadFragment, "this$0");
                // The analytics event is logged before the URL is read. A missing wrapper or
                // FirebaseAnalytics instance therefore aborts the click with an exception, and
                // extraction never runs.
                AnalyticsWrapper firebase = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                if (firebase == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                    throw null;
                }
                FirebaseAnalytics firebaseAnalytics = firebase.firebaseAnalytics;
                if (firebaseAnalytics == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                    throw null;
                }
                firebaseAnalytics.logEvent("clickExtractDownloadOptions", null);
                PlayerLayoutBinding l = downloadFragment.binding;
                if (l != null) {
                    // The field's text is stored in currentUrl before extractDownloadUrls(true) is
                    // called. String.valueOf turns a null text into the string "null" rather than
                    // throwing.
                    downloadFragment.currentUrl = String.valueOf(((AppCompatEditText) l.overlay).getText());
                    downloadFragment.extractDownloadUrls(true);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            case 1: {
                DownloadFragment downloadFragment = this.fragment;
                Intrinsics.checkNotNullParameter(downloadFragment, "this$0");

                ViewUtils instance = ViewUtils.INSTANCE;
                FragmentActivity requireActivity = downloadFragment.requireActivity();
                Intrinsics.checkNotNullExpressionValue(requireActivity, "requireActivity()");
                // getClipboardText may return null, which the check below handles together with an
                // empty string and a string that isValidUrl rejects.
                String copyValue = instance.getClipboardText(requireActivity);

                // No text, an empty one, or one that isValidUrl() rejects, leaves the field
                // untouched. Only a short toast and the pasteUrlFail event follow.
                if (copyValue == null || copyValue.length() == 0 || !instance.isValidUrl(copyValue)) {
                    Toast.makeText(downloadFragment.requireActivity().getApplicationContext(), downloadFragment.getString(R.string.no_found_copied_text_to_paste), 0).show();
                    AnalyticsWrapper ee = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                    if (ee == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                        throw null;
                    }
                    FirebaseAnalytics analytics = ee.firebaseAnalytics;
                    if (analytics == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                        throw null;
                    }
                    analytics.logEvent("pasteUrlFail", null);
                    return;
                }
                // The binding is needed only once the clipboard holds a valid URL; a paste with
                // the view unbound throws here, after the clipboard has been read.
                PlayerLayoutBinding l2 = downloadFragment.binding;
                if (l2 != null) {
                    ((AppCompatEditText) l2.overlay).setText(copyValue);
                    AnalyticsWrapper instanceY = com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper;
                    if (instanceY == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalyticWrapper");
                        throw null;
                    }
                    FirebaseAnalytics analytics = instanceY.firebaseAnalytics;
                    if (analytics == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("firebaseAnalytics");
                        throw null;
                    }
                    analytics.logEvent("pasteUrlSuccess", null);
                    return;
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
            default: {
                DownloadFragment downloadFragment = this.fragment;
                Intrinsics.checkNotNullParameter(downloadFragment, "this$0");
                PlayerLayoutBinding l = downloadFragment.binding;
                if (l != null) {
                    // performClick runs imageView's own click listener, so this button acts
                    // exactly like a tap on imageView. As the last case it has no return and
                    // simply leaves the switch.
                    l.imageView.performClick();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("binding");
                    throw null;
                }
            }
        }
    }
}
