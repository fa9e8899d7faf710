/*
 * Binds the download fragment layout to typed fields: a ConstraintLayout with a search input
 * container, a URL edit text, paste and extract buttons, a paste image, two recycler views and an
 * mrec container. inflate loads the layout and forwards its root to bind, and bind may also be
 * called on a view inflated elsewhere. bind looks up the eight children in a fixed order, stops at
 * the first absent one and throws with its resource name. A returned binding therefore never holds
 * a null view.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class FragmentDownloadBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final AppCompatButton buttonExtractDownloadUrls;

  @NonNull
  public final AppCompatButton buttonPaste;

  @NonNull
  public final AppCompatEditText editTextTweetUrl;

  @NonNull
  public final AppCompatImageView imageViewPaste;

  /**
   * Uses the id name mrec_container, which the bottom sheet layout also uses; bind only searches
   * under this layout's root, so the two do not collide.
   */
  @NonNull
  public final RelativeLayout mrecContainer;

  /**
   * The two RecyclerViews have distinct ids. Each needs its own adapter and layout manager before
   * it shows items; the binding sets neither.
   */
  @NonNull
  public final RecyclerView recyclerFamilyApps;

  @NonNull
  public final RecyclerView recyclerViewDownloadingItems;

  @NonNull
  public final RelativeLayout relativeLayoutSearchInputContainer;

  /**
   * Private so that instances exist only after bind has found every child.
   */
  private FragmentDownloadBinding(@NonNull ConstraintLayout rootView,
      @NonNull AppCompatButton buttonExtractDownloadUrls, @NonNull AppCompatButton buttonPaste,
      @NonNull AppCompatEditText editTextTweetUrl, @NonNull AppCompatImageView imageViewPaste,
      @NonNull RelativeLayout mrecContainer, @NonNull RecyclerView recyclerFamilyApps,
      @NonNull RecyclerView recyclerViewDownloadingItems,
      @NonNull RelativeLayout relativeLayoutSearchInputContainer) {
    this.rootView = rootView;
    this.buttonExtractDownloadUrls = buttonExtractDownloadUrls;
    this.buttonPaste = buttonPaste;
    this.editTextTweetUrl = editTextTweetUrl;
    this.imageViewPaste = imageViewPaste;
    this.mrecContainer = mrecContainer;
    this.recyclerFamilyApps = recyclerFamilyApps;
    this.recyclerViewDownloadingItems = recyclerViewDownloadingItems;
    this.relativeLayoutSearchInputContainer = relativeLayoutSearchInputContainer;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Without a parent the root's layout_ attributes cannot be resolved, and the caller must add the
   * returned view to a hierarchy.
   */
  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot false makes LayoutInflater hand back the layout root itself rather than the
    // parent, which bind needs.
    View root = inflater.inflate(R.layout.fragment_download, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is invoked on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // Each failed lookup breaks out with id set to the absent view. For example, a missing
    // edit_text_tweet_url stops here before the remaining five lookups run.
    missingId: {
      id = R.id.button_extract_download_urls;
      AppCompatButton buttonExtractDownloadUrls = ViewBindings.findChildViewById(rootView, id);
      if (buttonExtractDownloadUrls == null) {
        break missingId;
      }

      id = R.id.button_paste;
      AppCompatButton buttonPaste = ViewBindings.findChildViewById(rootView, id);
      if (buttonPaste == null) {
        break missingId;
      }

      id = R.id.edit_text_tweet_url;
      AppCompatEditText editTextTweetUrl = ViewBindings.findChildViewById(rootView, id);
      if (editTextTweetUrl == null) {
        break missingId;
      }

      id = R.id.image_view_paste;
      AppCompatImageView imageViewPaste = ViewBindings.findChildViewById(rootView, id);
      if (imageViewPaste == null) {
        break missingId;
      }

      id = R.id.mrec_container;
      RelativeLayout mrecContainer = ViewBindings.findChildViewById(rootView, id);
      if (mrecContainer == null) {
        break missingId;
      }

      id = R.id.recycler_family_apps;
      RecyclerView recyclerFamilyApps = ViewBindings.findChildViewById(rootView, id);
      if (recyclerFamilyApps == null) {
        break missingId;
      }

      id = R.id.recycler_view_downloading_items;
      RecyclerView recyclerViewDownloadingItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewDownloadingItems == null) {
        break missingId;
      }

      id = R.id.relative_layout_search_input_container;
      RelativeLayout relativeLayoutSearchInputContainer =
          ViewBindings.findChildViewById(rootView, id);
      if (relativeLayoutSearchInputContainer == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentDownloadBinding((ConstraintLayout) rootView, buttonExtractDownloadUrls,
          buttonPaste, editTextTweetUrl, imageViewPaste, mrecContainer, recyclerFamilyApps,
          recyclerViewDownloadingItems, relativeLayoutSearchInputContainer);
    }
    // The message carries the full resource name, such as "Missing required view with ID:
    // <package>:id/button_paste".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
