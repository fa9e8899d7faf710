/*
 * Binds the download-quota dialog layout, which holds a watch-ad button and two text views on a
 * ConstraintLayout root. bind resolves the three children in field order and constructs the
 * binding only if all are present, so both inflate overloads either return a complete binding or
 * propagate the NullPointerException thrown for the first missing ID.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class DialogViewDownloadQuotaWatchAdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonWatchAd;

  @NonNull
  public final AppCompatTextView textViewButtonNo;

  @NonNull
  public final AppCompatTextView textViewDescription;

  private DialogViewDownloadQuotaWatchAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonWatchAd, @NonNull AppCompatTextView textViewButtonNo,
      @NonNull AppCompatTextView textViewDescription) {
    this.rootView = rootView;
    this.buttonWatchAd = buttonWatchAd;
    this.textViewButtonNo = textViewButtonNo;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    // Returns the root captured at bind time, the same view passed to bind or produced by inflate.
    return rootView;
  }

  @NonNull
  public static DialogViewDownloadQuotaWatchAdBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the returned root stays detached until the caller adds it
    // somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewDownloadQuotaWatchAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attachToRoot false keeps the returned view as the layout root, which bind
    // needs; attachment then depends on attachToParent and requires a non-null parent.
    View root = inflater.inflate(R.layout.dialog_view_download_quota_watch_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewDownloadQuotaWatchAdBinding bind(@NonNull View rootView) {
    int id;
    // Because id is reassigned just before each lookup, its value at any break identifies exactly
    // the view that was null.
    missingId: {
      id = R.id.buttonWatchAd;
      AppCompatButton buttonWatchAd = ViewBindings.findChildViewById(rootView, id);
      if (buttonWatchAd == null) {
        break missingId;
      }

      id = R.id.textViewButtonNo;
      AppCompatTextView textViewButtonNo = ViewBindings.findChildViewById(rootView, id);
      if (textViewButtonNo == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      AppCompatTextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      return new DialogViewDownloadQuotaWatchAdBinding((ConstraintLayout) rootView, buttonWatchAd,
          textViewButtonNo, textViewDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
