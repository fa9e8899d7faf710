/*
 * Binds the downloaded items fragment layout to typed fields: a ConstraintLayout with a swipe
 * refresh layout, a recycler view of items and an empty-state text. The inflate overloads load the
 * layout and call bind. bind checks the three children in order and throws, naming the first one
 * that is missing.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class FragmentDownloadedItemsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView recyclerViewItems;

  /**
   * The binding only holds this reference; no refresh listener or spinner state is set here.
   */
  @NonNull
  public final SwipeRefreshLayout swipeRefreshLayoutDownloadedItems;

  @NonNull
  public final AppCompatTextView textViewEmpty;

  /**
   * Private so that only bind creates instances, after all three lookups have returned non-null
   * views.
   */
  private FragmentDownloadedItemsBinding(@NonNull ConstraintLayout rootView,
      @NonNull RecyclerView recyclerViewItems,
      @NonNull SwipeRefreshLayout swipeRefreshLayoutDownloadedItems,
      @NonNull AppCompatTextView textViewEmpty) {
    this.rootView = rootView;
    this.recyclerViewItems = recyclerViewItems;
    this.swipeRefreshLayoutDownloadedItems = swipeRefreshLayoutDownloadedItems;
    this.textViewEmpty = textViewEmpty;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the root's layout_ attributes go unresolved and the view is returned
   * unattached.
   */
  @NonNull
  public static FragmentDownloadedItemsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDownloadedItemsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating unattached returns the layout root rather than the parent, and a given parent
    // still supplies layout params.
    View root = inflater.inflate(R.layout.fragment_downloaded_items, parent, false);
    // A true attachToParent needs a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDownloadedItemsBinding bind(@NonNull View rootView) {
    // Each lookup keeps its id so a missing view can be reported by resource name.
    int id;
    // A failed lookup leaves id on the absent view and breaks to the throw. For example, if
    // recycler_view_items is absent, the other two lookups never run.
    missingId: {
      id = R.id.recycler_view_items;
      RecyclerView recyclerViewItems = ViewBindings.findChildViewById(rootView, id);
      if (recyclerViewItems == null) {
        break missingId;
      }

      id = R.id.swipe_refresh_layout_downloaded_items;
      SwipeRefreshLayout swipeRefreshLayoutDownloadedItems =
          ViewBindings.findChildViewById(rootView, id);
      if (swipeRefreshLayoutDownloadedItems == null) {
        break missingId;
      }

      id = R.id.text_view_empty;
      AppCompatTextView textViewEmpty = ViewBindings.findChildViewById(rootView, id);
      if (textViewEmpty == null) {
        break missingId;
      }

      // The cast throws ClassCastException when the layout's root is not a ConstraintLayout.
      return new FragmentDownloadedItemsBinding((ConstraintLayout) rootView, recyclerViewItems,
          swipeRefreshLayoutDownloadedItems, textViewEmpty);
    }
    // Produces messages such as "Missing required view with ID: <package>:id/text_view_empty".
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
