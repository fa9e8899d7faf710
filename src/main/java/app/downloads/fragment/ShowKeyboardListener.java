/*
 * Focuses an edit field when a dialog is shown, through ViewUtils.requestFocusWhenReady. Any
 * exception from that call is logged and not rethrown.
 */
package app.downloads.fragment;

import android.content.DialogInterface;

import androidx.appcompat.widget.AppCompatEditText;

import app.download.utils.ViewUtils;
import app.logging.ErrorLogger;

import kotlin.jvm.internal.Intrinsics;

public final class ShowKeyboardListener implements DialogInterface.OnShowListener {
    public final AppCompatEditText inputView;
    /**
     * Every type value takes the same focus path; the one-argument constructor sets 0.
     */
    public final int type;

    public ShowKeyboardListener(AppCompatEditText editText, int i) {
        this.type = i;
        this.inputView = editText;
    }

    /** Kind 0: focus the field and show the keyboard. */
    public ShowKeyboardListener(AppCompatEditText editText) {
        this(editText, 0);
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        switch (this.type) {
            case 0: {
                AppCompatEditText appCompatEditText = this.inputView;
                // The null check runs outside the try, so a null inputView throws instead of being
                // logged by the handler below.
                Intrinsics.checkNotNullExpressionValue(appCompatEditText, "$inputView");
                try {
                    ViewUtils.INSTANCE.requestFocusWhenReady(appCompatEditText);
                    return;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return;
                }
            }
            default: {
                AppCompatEditText appCompatEditText = this.inputView;
                Intrinsics.checkNotNullExpressionValue(appCompatEditText, "$inputView");
                try {
                    ViewUtils.INSTANCE.requestFocusWhenReady(appCompatEditText);
                    return;
                } catch (Exception e) {
                    ErrorLogger.log(e);
                    return;
                }
            }
        }
    }
}
