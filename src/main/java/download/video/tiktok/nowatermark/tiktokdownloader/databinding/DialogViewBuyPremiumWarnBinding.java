/*
 * Binds the buy-premium warning dialog layout, exposing two buttons and three text views on a
 * ConstraintLayout root. Callers either inflate a fresh tree or bind an existing one; both paths
 * check all five children by ID in declaration order and construct the binding only when each is
 * present, otherwise throwing with the name of the first missing view.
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

/**
 * Public fields give direct access to each child; no listeners or state are kept here, so
 * behaviour such as click handling is wired by whoever holds the binding.
 */
public final class DialogViewBuyPremiumWarnBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonBuyPremium;

  @NonNull
  public final AppCompatButton buttonWatchAd;

  @NonNull
  public final AppCompatTextView textViewButtonNo;

  @NonNull
  public final AppCompatTextView textViewDescription;

  @NonNull
  public final AppCompatTextView textViewOR;

  private DialogViewBuyPremiumWarnBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonBuyPremium, @NonNull AppCompatButton buttonWatchAd,
      @NonNull AppCompatTextView textViewButtonNo, @NonNull AppCompatTextView textViewDescription,
      @NonNull AppCompatTextView textViewOR) {
    this.rootView = rootView;
    this.buttonBuyPremium = buttonBuyPremium;
    this.buttonWatchAd = buttonWatchAd;
    this.textViewButtonNo = textViewButtonNo;
    this.textViewDescription = textViewDescription;
    this.textViewOR = textViewOR;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogViewBuyPremiumWarnBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate(inflater, null, false): the root is returned detached, and root layout
    // attributes are not converted to LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogViewBuyPremiumWarnBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_view_buy_premium_warn, parent, false);
    // Attachment is done manually after an unattached inflate, and only when requested.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogViewBuyPremiumWarnBinding bind(@NonNull View rootView) {
    int id;
    // Five lookups run in sequence: buttonBuyPremium, buttonWatchAd, textViewButtonNo,
    // textViewDescription, textViewOR. A missing textViewOR is detected only after the four before
    // it succeed, and its ID is what the message reports.
    missingId: {
      id = R.id.buttonBuyPremium;
      AppCompatButton buttonBuyPremium = ViewBindings.findChildViewById(rootView, id);
      if (buttonBuyPremium == null) {
        break missingId;
      }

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

      id = R.id.textViewOR;
      AppCompatTextView textViewOR = ViewBindings.findChildViewById(rootView, id);
      if (textViewOR == null) {
        break missingId;
      }

      return new DialogViewBuyPremiumWarnBinding((ConstraintLayout) rootView, buttonBuyPremium,
          buttonWatchAd, textViewButtonNo, textViewDescription, textViewOR);
    }
    // The resource name, not the raw integer, is used so the failure message identifies the view
    // readably.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
