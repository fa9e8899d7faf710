/*
 * Dismiss listener shared by two dialog owners, with mode choosing which one the target is. Mode 0
 * treats the target as the main activity and clears its dialogShowing flag. Any other mode treats
 * it as a download options sheet and forwards the dismissal to the sheet's callback.
 */
package app.handlers;

import android.content.DialogInterface;

import app.download.ui.DownloadOptionsSheet;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity;
import kotlin.jvm.internal.Intrinsics;

public final class DialogDismissListener implements DialogInterface.OnDismissListener
{
    public final int mode;
    public final Object target;
    public DialogDismissListener(Object target, int mode){
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        switch (mode) {
            case 0 -> {
                MainActivity activity = (MainActivity) target;
                Intrinsics.checkNotNullParameter(activity, "");
                activity.dialogShowing = false;
            }
            // The callback is optional, and with none set the dismissal is simply ignored.
            default -> {
                DownloadOptionsSheet sheet = (DownloadOptionsSheet) target;
                Intrinsics.checkNotNullParameter(sheet, "");
                if (sheet.getCallback() != null) sheet.getCallback().onSheetDismissed();
            }
        }
    }
}
