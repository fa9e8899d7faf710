/*
 * Binds the dialog content layout that holds two edit texts and a description, with a LinearLayout
 * root instead of the ConstraintLayout used by the other bindings here. Construction happens only
 * in bind after all three children are located, so editText, editTextLarge and textViewDescription
 * are non-null on any returned binding.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class DialogContentEditTextBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatEditText editText;

  @NonNull
  public final AppCompatEditText editTextLarge;

  @NonNull
  public final AppCompatTextView textViewDescription;

  private DialogContentEditTextBinding(@NonNull LinearLayout rootView,
      @NonNull AppCompatEditText editText, @NonNull AppCompatEditText editTextLarge,
      @NonNull AppCompatTextView textViewDescription) {
    this.rootView = rootView;
    this.editText = editText;
    this.editTextLarge = editTextLarge;
    this.textViewDescription = textViewDescription;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Typed as LinearLayout, matching the cast in bind, so callers get the concrete root type
    // without casting.
    return rootView;
  }

  @NonNull
  public static DialogContentEditTextBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogContentEditTextBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is passed only for LayoutParams; returning the result of bind rather than parent
    // keeps the binding tied to the inflated root.
    View root = inflater.inflate(R.layout.dialog_content_edit_text, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogContentEditTextBinding bind(@NonNull View rootView) {
    int id;
    // If editTextLarge is missing, id holds R.id.editTextLarge at the break and the message
    // reports that name; editText is always checked first.
    missingId: {
      id = R.id.editText;
      AppCompatEditText editText = ViewBindings.findChildViewById(rootView, id);
      if (editText == null) {
        break missingId;
      }

      id = R.id.editTextLarge;
      AppCompatEditText editTextLarge = ViewBindings.findChildViewById(rootView, id);
      if (editTextLarge == null) {
        break missingId;
      }

      id = R.id.textViewDescription;
      AppCompatTextView textViewDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewDescription == null) {
        break missingId;
      }

      // A root that is not a LinearLayout fails this cast with ClassCastException even when all
      // children were found.
      return new DialogContentEditTextBinding((LinearLayout) rootView, editText, editTextLarge,
          textViewDescription);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
