/*
 * Binds the back-press exit warning bottom sheet layout: a ConstraintLayout root holding a
 * RelativeLayout container and a message text view. Inflation always goes through bind, which
 * requires both children and throws a NullPointerException naming the first one absent, so a
 * returned binding never has null fields.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class BottomsheetAppBackpressExitWarnBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RelativeLayout mrecContainer;

  @NonNull
  public final AppCompatTextView textViewMessage;

  private BottomsheetAppBackpressExitWarnBinding(@NonNull ConstraintLayout rootView,
      @NonNull RelativeLayout mrecContainer, @NonNull AppCompatTextView textViewMessage) {
    this.rootView = rootView;
    this.mrecContainer = mrecContainer;
    this.textViewMessage = textViewMessage;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetAppBackpressExitWarnBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attachment; the caller must add getRoot() to a view
    // hierarchy itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetAppBackpressExitWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.bottomsheet_app_backpress_exit_warn, parent, false);
    if (attachToParent) {
      // The root was inflated unattached, so this is the only place it joins parent; a null parent
      // here throws.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetAppBackpressExitWarnBinding bind(@NonNull View rootView) {
    int id;
    // The labeled block lets any failed lookup jump straight to the error path below with id still
    // holding that lookup's ID; mrecContainer is checked before textViewMessage.
    missingId: {
      id = R.id.mrecContainer;
      RelativeLayout mrecContainer = ViewBindings.findChildViewById(rootView, id);
      if (mrecContainer == null) {
        break missingId;
      }

      id = R.id.textViewMessage;
      AppCompatTextView textViewMessage = ViewBindings.findChildViewById(rootView, id);
      if (textViewMessage == null) {
        break missingId;
      }

      // Casting assumes the layout root is a ConstraintLayout; bind on any other root type throws
      // ClassCastException.
      return new BottomsheetAppBackpressExitWarnBinding((ConstraintLayout) rootView, mrecContainer,
          textViewMessage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
