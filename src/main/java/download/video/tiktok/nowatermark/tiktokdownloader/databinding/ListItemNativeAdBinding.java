/*
 * Wraps a list-item view whose root is a RelativeLayout, created by binding an existing view or by
 * inflating a layout resource. Both inflate overloads end in bind, which stores the root that
 * getRoot returns.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

public final class ListItemNativeAdBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public static ListItemNativeAdBinding bind(@NonNull View v) {
        if (v == null) {
            throw new NullPointerException("rootView");
        }
        // The view must be a RelativeLayout, or this cast throws ClassCastException.
        return new ListItemNativeAdBinding((RelativeLayout) v);
    }

    @NonNull
    public static ListItemNativeAdBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // Inflating with attach false makes the call return the layout's own root rather than the
        // parent, so bind always gets the inflated view.
        View view = inflater.inflate(2131558536, parent, false);
        if (attachToParent) {
            parent.addView(view);
        }
        return bind(view);
    }

    private ListItemNativeAdBinding(@NonNull RelativeLayout rootView) {
        this.rootView = rootView;
    }

    @NonNull
    public static ListItemNativeAdBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the inflated root gets no layout params from a parent.
        return inflate(inflater, null, false);
    }

    @Override // androidx.viewbinding.ViewBinding
    @NonNull
    public RelativeLayout getRoot() {
        return this.rootView;
    }
}
