/*
 * Holds typed references to every view of the activity_buy_premium layout that bind requires: a
 * close image, a start button, three MaterialCardView containers, three radio buttons with their
 * title and description texts, restore, terms and privacy texts, and a loading container with a
 * progress bar. The inflate overloads inflate the layout and pass its root to bind. bind looks up
 * twenty ids one by one and builds the binding only when all of them are found. A single missing
 * id aborts with a NullPointerException naming that id, so callers never get a partly filled
 * binding.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class ActivityBuyPremiumBinding implements ViewBinding {
  /**
   * The ConstraintLayout root of the layout, kept private and handed out only through getRoot;
   * every public view field below is one of its descendants.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Each public view field is final and set once in the constructor, so a binding keeps pointing
   * at the views of the one inflation it was built from.
   */
  @NonNull
  public final AppCompatImageView btnClose;

  @NonNull
  public final Button buttonStartSubscription;

  /**
   * The lifetime, monthly and yearly containers are three separate lookups; bind fails if any one
   * is absent, even when the other two exist.
   */
  @NonNull
  public final MaterialCardView containerButtonLifetime;

  @NonNull
  public final MaterialCardView containerButtonMonthly;

  @NonNull
  public final MaterialCardView containerButtonYearly;

  /**
   * Declared as RelativeLayout, so the view with this id must be a RelativeLayout or a subclass,
   * or bind throws ClassCastException.
   */
  @NonNull
  public final RelativeLayout premiumLoadingContainer;

  @NonNull
  public final ProgressBar progressBar;

  /**
   * The three radio buttons are held as independent fields; this class does nothing to keep only
   * one of them checked.
   */
  @NonNull
  public final RadioButton radioLifetime;

  @NonNull
  public final RadioButton radioMonthly;

  @NonNull
  public final RadioButton radioYearly;

  @NonNull
  public final RelativeLayout relativeLayoutContainerButtons;

  @NonNull
  public final AppCompatTextView textViewLifetimeDescription;

  @NonNull
  public final AppCompatTextView textViewLifetimeTitle;

  @NonNull
  public final AppCompatTextView textViewMonthlyDescription;

  @NonNull
  public final AppCompatTextView textViewMonthlyTitle;

  @NonNull
  public final AppCompatTextView textViewPrivacyPolicy;

  @NonNull
  public final AppCompatTextView textViewRestore;

  @NonNull
  public final AppCompatTextView textViewTerms;

  @NonNull
  public final AppCompatTextView textViewYearlyDescription;

  @NonNull
  public final AppCompatTextView textViewYearlyTitle;

  /**
   * The constructor is private, so bind is its only caller and every instance carries twenty
   * non-null views. Arguments are positional and many share a type, so swapping two
   * AppCompatTextView arguments here or in bind would compile yet bind the wrong views.
   */
  private ActivityBuyPremiumBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatImageView btnClose, @NonNull Button buttonStartSubscription,
      @NonNull MaterialCardView containerButtonLifetime,
      @NonNull MaterialCardView containerButtonMonthly,
      @NonNull MaterialCardView containerButtonYearly,
      @NonNull RelativeLayout premiumLoadingContainer, @NonNull ProgressBar progressBar,
      @NonNull RadioButton radioLifetime, @NonNull RadioButton radioMonthly,
      @NonNull RadioButton radioYearly, @NonNull RelativeLayout relativeLayoutContainerButtons,
      @NonNull AppCompatTextView textViewLifetimeDescription,
      @NonNull AppCompatTextView textViewLifetimeTitle,
      @NonNull AppCompatTextView textViewMonthlyDescription,
      @NonNull AppCompatTextView textViewMonthlyTitle,
      @NonNull AppCompatTextView textViewPrivacyPolicy, @NonNull AppCompatTextView textViewRestore,
      @NonNull AppCompatTextView textViewTerms, @NonNull AppCompatTextView textViewYearlyDescription,
      @NonNull AppCompatTextView textViewYearlyTitle) {
    this.rootView = rootView;
    this.btnClose = btnClose;
    this.buttonStartSubscription = buttonStartSubscription;
    this.containerButtonLifetime = containerButtonLifetime;
    this.containerButtonMonthly = containerButtonMonthly;
    this.containerButtonYearly = containerButtonYearly;
    this.premiumLoadingContainer = premiumLoadingContainer;
    this.progressBar = progressBar;
    this.radioLifetime = radioLifetime;
    this.radioMonthly = radioMonthly;
    this.radioYearly = radioYearly;
    this.relativeLayoutContainerButtons = relativeLayoutContainerButtons;
    this.textViewLifetimeDescription = textViewLifetimeDescription;
    this.textViewLifetimeTitle = textViewLifetimeTitle;
    this.textViewMonthlyDescription = textViewMonthlyDescription;
    this.textViewMonthlyTitle = textViewMonthlyTitle;
    this.textViewPrivacyPolicy = textViewPrivacyPolicy;
    this.textViewRestore = textViewRestore;
    this.textViewTerms = textViewTerms;
    this.textViewYearlyDescription = textViewYearlyDescription;
    this.textViewYearlyTitle = textViewYearlyTitle;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Passes a null parent and false, so the returned root is detached, and layout attributes on the
   * root are not turned into layout params.
   */
  @NonNull
  public static ActivityBuyPremiumBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBuyPremiumBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is always false here, so the inflater never adds the view itself. The manual
    // addView below is the only attach, and it needs a non-null parent whenever attachToParent is
    // true.
    View root = inflater.inflate(R.layout.activity_buy_premium, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after any attach, so a missing view still throws even though the root has already
    // been added to parent.
    return bind(root);
  }

  @NonNull
  public static ActivityBuyPremiumBinding bind(@NonNull View rootView) {
    // Breaks out with the id of the first missing view so it can be reported.
    int id;
    // Lookups run in declaration order and id is reassigned before each one, so when a break
    // happens id still holds the failing id. Example: if btnClose is found but
    // buttonStartSubscription is not, id equals R.id.buttonStartSubscription at the break and the
    // message names that id.
    missingId: {
      id = R.id.btnClose;
      // findChildViewById searches only the root's descendants, never the root itself. If the view
      // it finds is not an AppCompatImageView, the assignment throws ClassCastException.
      AppCompatImageView btnClose = ViewBindings.findChildViewById(rootView, id);
      if (btnClose == null) {
        break missingId;
      }

      id = R.id.buttonStartSubscription;
      // Declared as Button, so any Button subclass with this id also binds.
      Button buttonStartSubscription = ViewBindings.findChildViewById(rootView, id);
      if (buttonStartSubscription == null) {
        break missingId;
      }

      id = R.id.containerButtonLifetime;
      MaterialCardView containerButtonLifetime = ViewBindings.findChildViewById(rootView, id);
      if (containerButtonLifetime == null) {
        break missingId;
      }

      id = R.id.containerButtonMonthly;
      MaterialCardView containerButtonMonthly = ViewBindings.findChildViewById(rootView, id);
      if (containerButtonMonthly == null) {
        break missingId;
      }

      id = R.id.containerButtonYearly;
      MaterialCardView containerButtonYearly = ViewBindings.findChildViewById(rootView, id);
      if (containerButtonYearly == null) {
        break missingId;
      }

      id = R.id.premiumLoadingContainer;
      RelativeLayout premiumLoadingContainer = ViewBindings.findChildViewById(rootView, id);
      if (premiumLoadingContainer == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = ViewBindings.findChildViewById(rootView, id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.radioLifetime;
      RadioButton radioLifetime = ViewBindings.findChildViewById(rootView, id);
      if (radioLifetime == null) {
        break missingId;
      }

      id = R.id.radioMonthly;
      RadioButton radioMonthly = ViewBindings.findChildViewById(rootView, id);
      if (radioMonthly == null) {
        break missingId;
      }

      id = R.id.radioYearly;
      RadioButton radioYearly = ViewBindings.findChildViewById(rootView, id);
      if (radioYearly == null) {
        break missingId;
      }

      id = R.id.relativeLayoutContainerButtons;
      RelativeLayout relativeLayoutContainerButtons = ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutContainerButtons == null) {
        break missingId;
      }

      id = R.id.textViewLifetimeDescription;
      AppCompatTextView textViewLifetimeDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewLifetimeDescription == null) {
        break missingId;
      }

      id = R.id.textViewLifetimeTitle;
      AppCompatTextView textViewLifetimeTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewLifetimeTitle == null) {
        break missingId;
      }

      id = R.id.textViewMonthlyDescription;
      AppCompatTextView textViewMonthlyDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewMonthlyDescription == null) {
        break missingId;
      }

      id = R.id.textViewMonthlyTitle;
      AppCompatTextView textViewMonthlyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewMonthlyTitle == null) {
        break missingId;
      }

      id = R.id.textViewPrivacyPolicy;
      AppCompatTextView textViewPrivacyPolicy = ViewBindings.findChildViewById(rootView, id);
      if (textViewPrivacyPolicy == null) {
        break missingId;
      }

      id = R.id.textViewRestore;
      AppCompatTextView textViewRestore = ViewBindings.findChildViewById(rootView, id);
      if (textViewRestore == null) {
        break missingId;
      }

      id = R.id.textViewTerms;
      AppCompatTextView textViewTerms = ViewBindings.findChildViewById(rootView, id);
      if (textViewTerms == null) {
        break missingId;
      }

      id = R.id.textViewYearlyDescription;
      AppCompatTextView textViewYearlyDescription = ViewBindings.findChildViewById(rootView, id);
      if (textViewYearlyDescription == null) {
        break missingId;
      }

      // Last lookup; reaching the return below means all twenty views were found.
      id = R.id.textViewYearlyTitle;
      AppCompatTextView textViewYearlyTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewYearlyTitle == null) {
        break missingId;
      }

      // The root cast assumes a ConstraintLayout root; any other root type throws
      // ClassCastException, but only after all twenty lookups have succeeded.
      return new ActivityBuyPremiumBinding((ConstraintLayout) rootView, btnClose,
          buttonStartSubscription, containerButtonLifetime, containerButtonMonthly,
          containerButtonYearly, premiumLoadingContainer, progressBar, radioLifetime, radioMonthly,
          radioYearly, relativeLayoutContainerButtons, textViewLifetimeDescription,
          textViewLifetimeTitle, textViewMonthlyDescription, textViewMonthlyTitle,
          textViewPrivacyPolicy, textViewRestore, textViewTerms, textViewYearlyDescription,
          textViewYearlyTitle);
    }
    // Turns the numeric id into its resource name, so the message shows the id's full name rather
    // than a number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
