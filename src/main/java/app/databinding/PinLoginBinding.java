/*
 * Collects the views of a layout into final fields. bind looks up each child of the root by id and
 * passes them to the constructor, which stores them and exposes phoneInput and codeInput a second
 * time under recovery-text names. It keeps no root view and no type number.
 */
package app.databinding;

import android.view.View;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.chaos.view.PinView;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

public final class PinLoginBinding {
    public final AppCompatButton resendButton;

    public final AppCompatButton confirmButton;

    public final AppCompatButton cancelButton;

    public final AppCompatEditText phoneInput;

    public final AppCompatEditText codeInput;

    public final RelativeLayout loadingLayout;

    /**
     * A PinView from the com.chaos.view library, not a platform widget; the view with R.id.pinView
     * must be of this class or bind fails its cast.
     */
    public final PinView pinView;

    public final RelativeLayout timerLayout;

    public final RelativeLayout errorLayout;

    public final AppCompatTextView titleText;

    public final AppCompatTextView subtitleText;

    /**
     * The androidx Toolbar, so the view with this id must be androidx.appcompat.widget.Toolbar and
     * not the platform one, or bind fails its cast.
     */
    public final Toolbar toolbar;

    /** The recovery text typed when the PIN is set (the same view as phoneInput). */
    public final AppCompatEditText editTextRecoveryText;

    /** The recovery text typed to learn a forgotten PIN (the same view as codeInput). */
    public final AppCompatEditText editTextRecoveryTextForLearnPin;

    // The root layout is passed in but not kept.
    public PinLoginBinding(
            ConstraintLayout root,
            AppCompatButton resendButton,
            AppCompatButton confirmButton,
            AppCompatButton cancelButton,
            AppCompatEditText phoneInput,
            AppCompatEditText codeInput,
            RelativeLayout loadingLayout,
            PinView pinView,
            RelativeLayout timerLayout,
            RelativeLayout errorLayout,
            AppCompatTextView titleText,
            AppCompatTextView subtitleText,
            Toolbar toolbar
    ) {
        // Every view argument is stored without a null check, so fields stay null for any id bind
        // did not find.
        this.resendButton = resendButton;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
        this.phoneInput = phoneInput;
        this.codeInput = codeInput;
        this.loadingLayout = loadingLayout;
        this.pinView = pinView;
        this.timerLayout = timerLayout;
        this.errorLayout = errorLayout;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.toolbar = toolbar;
        this.editTextRecoveryText = phoneInput;
        this.editTextRecoveryTextForLearnPin = codeInput;
    }

    /** The views of a layout inflated from R.layout.pin_login (its root is passed here). */
    public static PinLoginBinding bind(View root) {
        // findViewById is generic, so each result is cast to the matching parameter type: a view
        // of another class throws ClassCastException, while an absent id yields null and leaves
        // that field null. The root itself must be a ConstraintLayout or the first cast fails.
        return new PinLoginBinding(
                (ConstraintLayout) root,
                root.findViewById(R.id.resendButton),
                root.findViewById(R.id.confirmButton),
                root.findViewById(R.id.cancelButton),
                root.findViewById(R.id.phoneInput),
                root.findViewById(R.id.codeInput),
                root.findViewById(R.id.loadingLayout),
                root.findViewById(R.id.pinView),
                root.findViewById(R.id.timerLayout),
                root.findViewById(R.id.errorLayout),
                root.findViewById(R.id.titleText),
                root.findViewById(R.id.subtitleText),
                root.findViewById(R.id.toolbar));
    }

}
