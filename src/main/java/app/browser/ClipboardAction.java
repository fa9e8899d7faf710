/*
 * Runnable that does one of two browser tasks, picked by which constructor made it. Type 0
 * registers the fragment's clipboard listener on a ClipboardManager. Type 1 sets the download
 * button background to enabled or disabled and, when enabled, pauses and then starts the
 * translation animation.
 */
package app.browser;

import android.content.ClipboardManager;

import download.video.tiktok.nowatermark.tiktokdownloader.R;

import androidx.core.content.ContextCompat;
import kotlin.jvm.internal.Ref;

public final class ClipboardAction implements Runnable {

    public final int actionType;
    public final WebBrowserFragment owner;
    public final Object target;


    public ClipboardAction(ClipboardManager clipboard, WebBrowserFragment f) {
        actionType = 0;
        target = clipboard;
        owner = f;
    }


    public ClipboardAction(WebBrowserFragment f, Ref.ObjectRef webSource) {
        actionType = 1;
        owner = f;
        target = webSource;
    }

    @Override
    public final void run() {

        switch (actionType)
        {
            case 0:
                ClipboardManager clipboard = (ClipboardManager) target;
                clipboard.addPrimaryClipChangedListener(this.owner.clipboardListener);
            break;

            default:
                // Enabled when at least one download option has been collected or the referenced
                // object is non-null. For example, an empty option list with a null element gets
                // the disabled background.
                if (this.owner.downloadResult.getDownloadOptions().size() > 0 || ((Ref.ObjectRef)this.target).element != null)
                {
                    this.owner.binding.imageView.setBackground(ContextCompat.getDrawable(this.owner.requireActivity(), R.drawable.custom_webbrowser_download_button_bg));
                    if (this.owner.translationAnimator != null)
                    {
                        this.owner.translationAnimator.pause();
                    }
                    if (this.owner.translationAnimator != null)
                    {
                        this.owner.translationAnimator.start();
                    }
                }
                else
                    {
                        this.owner.binding.imageView.setBackground(ContextCompat.getDrawable(this.owner.requireActivity(), R.drawable.custom_webbrowser_download_button_disabled_bg));
                    }
            break;

        }


    }
}
