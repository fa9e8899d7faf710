/*
 * Gives typed access to the admob_native_small layout: a LinearLayout root and the single
 * TemplateView inside it. Inflating goes through the three-argument inflate, which passes the new
 * root to bind. bind finds the template view by id, and a layout without it makes bind throw
 * rather than return a partial binding.
 */
package com.torvenia.admanager.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.ads.nativetemplates.TemplateView;
import com.torvenia.admanager.R;

public final class AdmobNativeSmallBinding implements ViewBinding {
    @NonNull
    private final LinearLayout rootView;

    @NonNull
    public final TemplateView admanagerNativeSmall;

    private AdmobNativeSmallBinding(@NonNull LinearLayout rootView,
            @NonNull TemplateView admanagerNativeSmall) {
        this.rootView = rootView;
        this.admanagerNativeSmall = admanagerNativeSmall;
    }

    @Override
    @NonNull
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static AdmobNativeSmallBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static AdmobNativeSmallBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        // parent is passed only for its layout params; the root is added to parent separately, so
        // attachToParent true requires a non-null parent.
        View root = inflater.inflate(R.layout.admob_native_small, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static AdmobNativeSmallBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first missing view so it can be reported.
        int id;
        missingId: {
            id = R.id.admanager_native_small;
            // Only the root's descendants are searched, never the root itself. A view with this id
            // but of another class fails with ClassCastException on assignment.
            TemplateView admanagerNativeSmall = ViewBindings.findChildViewById(rootView, id);
            if (admanagerNativeSmall == null) {
                break missingId;
            }

            // rootView is cast to LinearLayout, matching the type that getRoot returns.
            return new AdmobNativeSmallBinding((LinearLayout) rootView, admanagerNativeSmall);
        }
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
