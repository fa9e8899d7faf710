/*
 * Binds the download options bottom sheet layout to typed fields. The layout has a scroll view
 * root holding loading, error and success groups, an item image with title and duration, a list of
 * download options and a container named mrec. Both inflate overloads load the layout and end in
 * bind, and bind can also be called on a view inflated elsewhere. bind resolves every required
 * child by id in a fixed order and fails on the first absent one. A returned instance therefore
 * holds non-null references for all fifteen children plus the root.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.Group;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class DownloadOptionsBottomsheetBinding implements ViewBinding {
  /**
   * Root of the inflated hierarchy, kept private and handed out only through getRoot.
   */
  @NonNull
  private final NestedScrollView rootView;

  /**
   * ConstraintLayout helper that takes its position from the outermost edge of the views it
   * references; it draws nothing itself.
   */
  @NonNull
  public final Barrier barrierItemInfo;

  @NonNull
  public final AppCompatButton buttonHowToDownload;

  @NonNull
  public final AppCompatButton buttonTryAgainWithWebBrowser;

  @NonNull
  public final MaterialCardView cardViewItemImage;

  /**
   * A ConstraintLayout Group applies its own visibility to every view it references, so each of
   * the three groups switches a whole set of views at once.
   */
  @NonNull
  public final Group groupError;

  @NonNull
  public final Group groupLoading;

  @NonNull
  public final Group groupSuccess;

  @NonNull
  public final AppCompatImageView imageViewItemImage;

  @NonNull
  public final RelativeLayout mrecContainer;

  @NonNull
  public final ProgressBar progressBarLoading;

  @NonNull
  public final RecyclerView recyclerViewDownloadOptions;

  @NonNull
  public final AppCompatTextView textViewDuration;

  @NonNull
  public final AppCompatTextView textViewError;

  @NonNull
  public final AppCompatTextView textViewTitle;

  @NonNull
  public final View viewBorderBottomInfo;

  /**
   * Private so that instances come only from bind, which has already checked every argument for
   * null.
   */
  private DownloadOptionsBottomsheetBinding(@NonNull NestedScrollView rootView,
      @NonNull Barrier barrierItemInfo, @NonNull AppCompatButton buttonHowToDownload,
      @NonNull AppCompatButton buttonTryAgainWithWebBrowser,
      @NonNull MaterialCardView cardViewItemImage, @NonNull Group groupError,
      @NonNull Group groupLoading, @NonNull Group groupSuccess,
      @NonNull AppCompatImageView imageViewItemImage, @NonNull RelativeLayout mrecContainer,
      @NonNull ProgressBar progressBarLoading, @NonNull RecyclerView recyclerViewDownloadOptions,
      @NonNull AppCompatTextView textViewDuration, @NonNull AppCompatTextView textViewError,
      @NonNull AppCompatTextView textViewTitle, @NonNull View viewBorderBottomInfo) {
    this.rootView = rootView;
    this.barrierItemInfo = barrierItemInfo;
    this.buttonHowToDownload = buttonHowToDownload;
    this.buttonTryAgainWithWebBrowser = buttonTryAgainWithWebBrowser;
    this.cardViewItemImage = cardViewItemImage;
    this.groupError = groupError;
    this.groupLoading = groupLoading;
    this.groupSuccess = groupSuccess;
    this.imageViewItemImage = imageViewItemImage;
    this.mrecContainer = mrecContainer;
    this.progressBarLoading = progressBarLoading;
    this.recyclerViewDownloadOptions = recyclerViewDownloadOptions;
    this.textViewDuration = textViewDuration;
    this.textViewError = textViewError;
    this.textViewTitle = textViewTitle;
    this.viewBorderBottomInfo = viewBorderBottomInfo;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  /**
   * Passing no parent means LayoutInflater cannot build layout params for the root's layout_
   * attributes, and the returned view is not attached anywhere.
   */
  @NonNull
  public static DownloadOptionsBottomsheetBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DownloadOptionsBottomsheetBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root rather than the
    // parent, while still using a non-null parent to build layout params; attaching afterwards
    // keeps bind working on the right view.
    View root = inflater.inflate(R.layout.download_options_bottomsheet, parent, false);
    // When attachToParent is true, parent must be non-null because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DownloadOptionsBottomsheetBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // Any failed lookup breaks out of this block with id still naming the absent view. Reaching
    // the return means all fifteen were found. The order only decides which id is reported when
    // several are missing.
    missingId: {
      id = R.id.barrier_item_info;
      Barrier barrierItemInfo = ViewBindings.findChildViewById(rootView, id);
      if (barrierItemInfo == null) {
        break missingId;
      }

      id = R.id.button_how_to_download;
      AppCompatButton buttonHowToDownload = ViewBindings.findChildViewById(rootView, id);
      if (buttonHowToDownload == null) {
        break missingId;
      }

      id = R.id.button_try_again_with_web_browser;
      AppCompatButton buttonTryAgainWithWebBrowser = ViewBindings.findChildViewById(rootView, id);
      if (buttonTryAgainWithWebBrowser == null) {
        break missingId;
      }

      id = R.id.card_view_item_image;
      MaterialCardView cardViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (cardViewItemImage == null) {
        break missingId;
      }

      id = R.id.group_error;
      Group groupError = ViewBindings.findChildViewById(rootView, id);
      if (groupError == null) {
        break missingId;
      }

      id = R.id.group_loading;
      Group groupLoading = ViewBindings.findChildViewById(rootView, id);
      if (groupLoading == null) {
        break missingId;
      }

      id = R.id.group_success;
      Group groupSuccess = ViewBindings.findChildViewById(rootView, id);
      if (groupSuccess == null) {
        break missingId;
      }

      id = R.id.image_view_item_image;
      AppCompatImageView imageViewItemImage = ViewBindings.findChildViewById(rootView, id);
      if (imageViewItemImage == null) {
        break missingId;
      }

      id = R.id.mrec_container;
      RelativeLayout mrecContainer = ViewBindings.findChildViewById(rootView, id);
      if (mrecContainer == null) {
        break missingId;
      }

      id = R.id.progress_bar_loading;
      ProgressBar progressBarLoading = ViewBindings.findChildViewById(rootView, id);
      if (progressBarLoading == null) {
        break missingId;
      }

      id = R.id.recycler_view_download_options;
      RecyclerView recyclerViewDownloadOptions = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDownloadOptions == null) {
        break missingId;
      }

      id = R.id.text_view_duration;
      AppCompatTextView textViewDuration = ViewBindings.findChildViewById(rootView, id);
      if (textViewDuration == null) {
        break missingId;
      }

      id = R.id.text_view_error;
      AppCompatTextView textViewError = ViewBindings.findChildViewById(rootView, id);
      if (textViewError == null) {
        break missingId;
      }

      id = R.id.text_view_title;
      AppCompatTextView textViewTitle = ViewBindings.findChildViewById(rootView, id);
      if (textViewTitle == null) {
        break missingId;
      }

      id = R.id.view_border_bottom_info;
      View viewBorderBottomInfo = ViewBindings.findChildViewById(rootView, id);
      if (viewBorderBottomInfo == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a NestedScrollView; any other root type throws
      // ClassCastException here.
      return new DownloadOptionsBottomsheetBinding((NestedScrollView) rootView, barrierItemInfo,
          buttonHowToDownload, buttonTryAgainWithWebBrowser, cardViewItemImage, groupError,
          groupLoading, groupSuccess, imageViewItemImage, mrecContainer, progressBarLoading,
          recyclerViewDownloadOptions, textViewDuration, textViewError, textViewTitle,
          viewBorderBottomInfo);
    }
    // getResourceName yields a package:type/entry name, so a missing group_error produces "Missing
    // required view with ID: <package>:id/group_error".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
