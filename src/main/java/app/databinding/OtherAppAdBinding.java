/*
 * Binds the views of the dialog_view_other_app_ad layout: inflate creates the layout, finds five
 * required children and hands them to the type-0 constructor, failing on the first that is absent.
 * A second constructor fills the same fields from a layout with other view classes and records
 * type 1, which is why buttonInstall and closeDialog are typed as View. getRoot returns rootView
 * whatever the type.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.Barrier;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class OtherAppAdBinding {
    // Tells which of the layouts sharing this binding class was bound.
    public final int type;

    public final ConstraintLayout rootView;

    /**
     * An AppCompatButton for type 0 and a Barrier for type 1.
     */
    public final View buttonInstall;

    public final AppCompatImageView imageView;

    /**
     * An AppCompatImageView for type 0 and an AppCompatTextView for type 1.
     */
    public final View closeDialog;

    public final AppCompatTextView nameView;

    public final AppCompatTextView descView;

    public OtherAppAdBinding(
            ConstraintLayout rootView,
            AppCompatButton buttonInstall,
            AppCompatImageView imageView,
            AppCompatImageView closeDialog,
            AppCompatTextView nameView,
            AppCompatTextView descView
    ) {
        this.type = 0;
        this.rootView = rootView;
        this.buttonInstall = buttonInstall;
        this.imageView = imageView;
        this.closeDialog = closeDialog;
        this.nameView = nameView;
        this.descView = descView;
    }

    public static OtherAppAdBinding inflate(LayoutInflater inflater) {
        // With a null parent and attachToRoot false the root comes back detached, so the caller
        // must attach it somewhere to show it.
        View rootView = inflater.inflate(R.layout.dialog_view_other_app_ad, null, false);
        // id is set to each view's id before its lookup, so the exception names the first missing
        // one; if the icon is absent, id already holds R.id.imageViewAppIcon and the message ends
        // with that resource name.
        int id = R.id.buttonInstallApp;
        AppCompatButton buttonInstallApp = (AppCompatButton) ViewBindings.findChildViewById(rootView, R.id.buttonInstallApp);
        if (buttonInstallApp != null) {
            id = R.id.imageViewAppIcon;
            AppCompatImageView imageViewAppIcon = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.imageViewAppIcon);
            if (imageViewAppIcon != null) {
                id = R.id.imageViewCloseDialog;
                AppCompatImageView imageViewCloseDialog = (AppCompatImageView) ViewBindings.findChildViewById(rootView, R.id.imageViewCloseDialog);
                if (imageViewCloseDialog != null) {
                    id = R.id.textViewAppName;
                    AppCompatTextView textViewAppName = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.textViewAppName);
                    if (textViewAppName != null) {
                        id = R.id.textViewDescription;
                        AppCompatTextView textViewDescription = (AppCompatTextView) ViewBindings.findChildViewById(rootView, R.id.textViewDescription);
                        if (textViewDescription != null) {
                            // The static argument types select the type-0 constructor; a root that
                            // is not a ConstraintLayout throws ClassCastException.
                            return new OtherAppAdBinding((ConstraintLayout) rootView, buttonInstallApp, imageViewAppIcon, imageViewCloseDialog, textViewAppName, textViewDescription);
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName turns the int id into its
        // resource name for the message.
        throw new NullPointerException("Missing required view with ID: ".concat(rootView.getResources().getResourceName(id)));
    }

    public final ConstraintLayout getRoot() {
        switch (type) {
            case 0:
                return rootView;
            default:
                return rootView;
        }
    }

    /**
     * Argument order differs from the type-0 constructor: nameView comes second and closeDialog
     * last.
     */
    public OtherAppAdBinding(
            ConstraintLayout rootView,
            AppCompatTextView nameView,
            Barrier buttonInstall,
            AppCompatImageView imageView,
            AppCompatTextView descView,
            AppCompatTextView closeDialog
    ) {
        this.type = 1;
        this.rootView = rootView;
        this.nameView = nameView;
        this.buttonInstall = buttonInstall;
        this.imageView = imageView;
        this.descView = descView;
        this.closeDialog = closeDialog;
    }

}
