/*
 * Runnable that performs one browser-fragment UI step, chosen by actionId. Ids 6, 4 and 2 only
 * post another UiAction (8, 7 and 9) to the activity's UI thread, and do nothing if the fragment
 * has no activity. The final steps inject the page's download buttons and, except for 9, the video
 * detection script. Steps 8 and 7 also set the download icon to "finished" or "loading".
 */
package app.browser;

import androidx.fragment.app.FragmentActivity;

public final class UiAction implements Runnable
{
    public static final int ACTION_BROWSER_PAGE_DOWNLOAD_BUTTON_INJECTION = 6;
    public static final int ACTION_BROWSER_PAGE_INIT_BUTTON = 0;
    public static final int ACTION_BROWSER_PAGE_SEARCH_BAR_INIT = 3;
    public static final int ACTION_BROWSER_PAGE_SHOW_CLEAR_BTN = 7;
    public static final int ACTION_BROWSER_PAGE_SHOW_CONTINUE_DOWNLOAD_BUTTON = 8;
    public static final int ACTION_BROWSER_PAGE_SHOW_DOWNLOAD_BTN = 2;
    public static final int ACTION_BROWSER_PAGE_SHOW_HTML = 5;
    public static final int ACTION_BROWSER_PAGE_SHOW_STOP_BTN = 4;
    public static final int ACTION_BROWSER_RESUME_CLIPBOARD_WATCH = 1;
    public static final int ACTION_BROWSER_PAGE_INJECT_BUTTONS = 9;
    public final int actionId;
    public final WebBrowserFragment owner;

    public UiAction(WebBrowserFragment f,int actionId)
    {
        this.actionId = actionId;
        this.owner = f;
    }

    @Override
    public final void run()
    {
        switch (this.actionId)
        {
            case ACTION_BROWSER_PAGE_DOWNLOAD_BUTTON_INJECTION:
                FragmentActivity loadedActivity = this.owner.getActivity();
                if (loadedActivity != null) {
                    // runOnUiThread runs the follow-up at once if already on the UI thread;
                    // otherwise it is queued.
                    loadedActivity.runOnUiThread(new UiAction(this.owner, ACTION_BROWSER_PAGE_SHOW_CONTINUE_DOWNLOAD_BUTTON));
                }
                break;

            // Injects the buttons and script but leaves the icon unchanged.
            case ACTION_BROWSER_PAGE_INIT_BUTTON:
                owner.injectDownloadButtons();
                owner.injectVideoDetectionScript();
                break;
            case ACTION_BROWSER_PAGE_SEARCH_BAR_INIT:
                String url = owner.currentUrl;
                owner.binding.toolbarBinding.urlInput.setText(url);
                break;
            case ACTION_BROWSER_PAGE_SHOW_HTML:
                // A JavaScript URL that passes the page's HTML, wrapped in html tags, together
                // with the bridge key to window.Android.processHTML. It works only if that
                // interface is exposed to the page.
                owner.binding.footerView.loadUrl("javascript:window.Android.processHTML('" + owner.bridgeKey + "','<html>' + document.getElementsByTagName('html')[0].innerHTML + '</html>');");
                break;
            case ACTION_BROWSER_PAGE_SHOW_STOP_BTN:
                FragmentActivity activity = this.owner.getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new UiAction(this.owner, ACTION_BROWSER_PAGE_SHOW_CLEAR_BTN));
                }
                break;
            case ACTION_BROWSER_PAGE_SHOW_DOWNLOAD_BTN:
                FragmentActivity downloadActivity = this.owner.getActivity();
                if (downloadActivity != null) {
                    downloadActivity.runOnUiThread(new UiAction(this.owner, ACTION_BROWSER_PAGE_INJECT_BUTTONS));
                }
                break;
            case ACTION_BROWSER_PAGE_SHOW_CONTINUE_DOWNLOAD_BUTTON:
                this.owner.injectDownloadButtons();
                this.owner.injectVideoDetectionScript();
                this.owner.updateDownloadIcon("finished");
            break;
            case ACTION_BROWSER_PAGE_SHOW_CLEAR_BTN:
                this.owner.injectDownloadButtons();
                this.owner.injectVideoDetectionScript();
                this.owner.updateDownloadIcon("loading");
            break;
            case ACTION_BROWSER_RESUME_CLIPBOARD_WATCH:
                // Re-enables clipboard watching; this id does no page injection.
                this.owner.clipboardWatchEnabled = true;
            break;
            // Any unlisted id, including ACTION_BROWSER_PAGE_INJECT_BUTTONS (9), injects only the
            // download buttons, without the detection script.
            default:
                this.owner.injectDownloadButtons();
            break;

        }
    }
}
