/*
 * Binds the app-rating dialog layout to four typed child views under a ConstraintLayout root: an
 * image, a rating bar, a close image and a description text. inflate produces the view tree and
 * hands it to bind, which resolves each child by ID in a fixed order and either returns a fully
 * populated binding or throws, so callers never see a partially bound instance.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatRatingBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

/**
 * Fields are final and set only by the private constructor, which bind calls after every lookup
 * succeeds.
 */
public final class DialogApprateBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatImageView appCompatImageView;

  @NonNull
  public final AppCompatRatingBar appCompatRatingBar;

  @NonNull
  public final AppCompatImageView imageViewCloseDialog;

  @NonNull
  public final AppCompatTextView textViewDescription;

  private DialogApprateBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView appCompatImageView,
      @NonNull AppCompatRatingBar appCompatRatingBar,
      @NonNull AppCompatImageView imageViewCloseDialog,
      @NonNull AppCompatTextView textViewDescription) {
    this.rootView = rootView;
    this.appCompatImageView = appCompatImageView;
    this.appCompatRatingBar = appCompatRatingBar;
    this.imageViewCloseDialog = imageViewCloseDialog;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogApprateBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogApprateBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is always inflated unattached and the attachToParent flag is honoured by the
    // addView call instead, which keeps the inflated value the layout root rather than the parent.
    View root = inflater.inflate(R.layout.dialog_apprate, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogApprateBinding bind(@NonNull View rootView) {
    int id;
    // Lookups run in the order appCompatImageView, appCompatRatingBar, imageViewCloseDialog,
    // textViewDescription; if the rating bar and close image are both absent, the exception names
    // only the rating bar, because the first break ends the block.
    missingId: {
      id = R.id.appCompatImageView;
      AppCompatImageView appCompatImageView = ViewBindings.findChildViewById(rootView, id);
      if (appCompatImageView == null) {
        break missingId;
      }

      id = R.id.appCompatRatingBar;
      AppCompatRatingBar appCompatRatingBar = ViewBindings.findChildViewById(rootView, id);
      if (appCompatRatingBar == null) {
        break missingId;
      }

      id = R.id.imageViewCloseDialog;
      AppCompatImageView imageViewCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCloseDialog == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      AppCompatTextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      return new DialogApprateBinding((ConstraintLayout) rootView, appCompatImageView,
          appCompatRatingBar, imageViewCloseDialog, textViewDescription);
    }
    // Only a break reaches here, so id always refers to a view that was not found under rootView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
