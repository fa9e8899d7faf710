/*
 * Binds the other-app ad dialog layout to five children on a ConstraintLayout root: an install
 * button, an app icon, a close image, an app name and a description. Both inflate overloads end in
 * bind, which finds each child by resource ID and builds the binding only when all five exist. If
 * the inflated layout lacks any of these IDs, inflate and bind throw at runtime, naming the first
 * absent view.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

/**
 * Instances exist only through bind; the constructor is private, so the fields are always the
 * views found there.
 */
public final class DialogViewOtherAppAdBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonInstallApp;

  @NonNull
  public final AppCompatImageView imageViewAppIcon;

  @NonNull
  public final AppCompatImageView imageViewCloseDialog;

  @NonNull
  public final AppCompatTextView textViewAppName;

  @NonNull
  public final AppCompatTextView textViewDescription;

  private DialogViewOtherAppAdBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonInstallApp, @NonNull AppCompatImageView imageViewAppIcon,
      @NonNull AppCompatImageView imageViewCloseDialog, @NonNull AppCompatTextView textViewAppName,
      @NonNull AppCompatTextView textViewDescription) {
    this.rootView = rootView;
    this.buttonInstallApp = buttonInstallApp;
    this.imageViewAppIcon = imageViewAppIcon;
    this.imageViewCloseDialog = imageViewCloseDialog;
    this.textViewAppName = textViewAppName;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogViewOtherAppAdBinding inflate(@NonNull LayoutInflater inflater) {
    // Shorthand for the three-argument overload with no parent and no attachment.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewOtherAppAdBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The false attachToRoot is fixed regardless of attachToParent, so inflate returns the layout
    // root itself, which is what bind expects.
    View root = inflater.inflate(R.layout.dialog_view_other_app_ad, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewOtherAppAdBinding bind(@NonNull View rootView) {
    int id;
    // Order of checks is buttonInstallApp, imageViewAppIcon, imageViewCloseDialog,
    // textViewAppName, textViewDescription; with both image views absent, for example, only
    // imageViewAppIcon is reported.
    missingId: {
      id = R.id.buttonInstallApp;
      AppCompatButton buttonInstallApp = ViewBindings.findChildViewById(rootView, id);
      if (buttonInstallApp == null) {
        break missingId;
      }

      id = R.id.imageViewAppIcon;
      AppCompatImageView imageViewAppIcon = ViewBindings.findChildViewById(rootView, id);
      if (imageViewAppIcon == null) {
        break missingId;
      }

      id = R.id.imageViewCloseDialog;
      AppCompatImageView imageViewCloseDialog = ViewBindings.findChildViewById(rootView, id);
      if (imageViewCloseDialog == null) {
        break missingId;
      }

      id = R.id.textViewAppName;
      AppCompatTextView textViewAppName = ViewBindings.findChildViewById(rootView, id);
      if (textViewAppName == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      AppCompatTextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      // rootView must be a ConstraintLayout, otherwise this cast throws after the five lookups
      // have already succeeded.
      return new DialogViewOtherAppAdBinding((ConstraintLayout) rootView, buttonInstallApp,
          imageViewAppIcon, imageViewCloseDialog, textViewAppName, textViewDescription);
    }
    // id still holds the failing lookup's ID here, and getResourceName resolves it against
    // rootView's resources for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
