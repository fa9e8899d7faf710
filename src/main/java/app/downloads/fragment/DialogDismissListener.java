package app.downloads.fragment;

import android.view.View;

import util.DialogRef;

import y.Intrinsics;

/**
 * Closes the dialog held in the shared reference. Both type values take the same path.
 */
public final class DialogDismissListener implements View.OnClickListener {
    public final DialogRef dialog;
    public final int type;

    public DialogDismissListener(DialogRef dialog, int d) {
        this.type = d;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View v) {
        switch (this.type) {
            case 0: {
                DialogRef dialogRef = this.dialog;
                int i = DownloadFragment.INITIAL_VALUE;
                Intrinsics.l(dialogRef, "$dialog");
                Object T = dialogRef.element;
                // The reference must be filled before any click, because an empty element ends in
                // an exception and dismiss() is never reached.
                if (T == null) {
                    Intrinsics.t("dialog");
                    throw null;
                }
                ((androidx.appcompat.app.d_2) T).dismiss();
                return;

            }
            default: {
                DialogRef dialogRef = this.dialog;
                Intrinsics.l(dialogRef, "$dialog");
                Object T = dialogRef.element;
                if (T == null) {
                    Intrinsics.t("dialog");
                    throw null;
                }
                ((androidx.appcompat.app.d_2) T).dismiss();
                return;
            }
        }
    }
}
