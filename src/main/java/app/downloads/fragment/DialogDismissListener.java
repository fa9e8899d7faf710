/*
 * Dismisses an AlertDialog held in a Kotlin ObjectRef when a view is clicked. The dialog is read
 * from the ref at click time, so it can be assigned after the listener is built.
 */
package app.downloads.fragment;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import kotlin.jvm.internal.Ref;

import kotlin.jvm.internal.Intrinsics;

public final class DialogDismissListener implements View.OnClickListener {
    /**
     * The dialog is looked up through this shared reference on each click rather than stored
     * directly.
     */
    public final Ref.ObjectRef<?> dialog;
    public final int type;

    public DialogDismissListener(Ref.ObjectRef<?> dialog, int d) {
        this.type = d;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.type) {
            case 0: {
                Ref.ObjectRef<?> dialogRef = this.dialog;
                Intrinsics.checkNotNullParameter(dialogRef, "$dialog");
                // An unset element raises UninitializedPropertyAccessException instead of a
                // NullPointerException; a value that is not an AlertDialog fails at the cast.
                Object T = dialogRef.element;
                if (T == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialog");
                    throw null;
                }
                ((AlertDialog) T).dismiss();
                return;

            }
            // Any type other than 0 runs the same dismissal as type 0.
            default: {
                Ref.ObjectRef<?> dialogRef = this.dialog;
                Intrinsics.checkNotNullParameter(dialogRef, "$dialog");
                Object T = dialogRef.element;
                if (T == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("dialog");
                    throw null;
                }
                ((AlertDialog) T).dismiss();
                return;
            }
        }
    }
}
