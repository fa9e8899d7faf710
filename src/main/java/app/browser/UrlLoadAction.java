/*
 * Runnable that passes a page URL to the fragment's extractUrl, with the boolean flag chosen by
 * type. Type 0 first notifies platform detection and passes false. Any other type stores the URL
 * as pendingVideoUrl and passes true.
 */
package app.browser;

public final class UrlLoadAction implements Runnable {

    public static final int ACTION_BROWSER_PAGE_SHOW_DOWNLOAD_POPUP = 0;
    public static final int ACTION_BROWSER_PAGE_SHOW_VIDEOS_DOWNLOAD_BUTTON = 1;

    public final int actionType;
    public final WebBrowserFragment owner;
    public final String itemPageUrl;


    public UrlLoadAction(WebBrowserFragment f, String pageUrl, int type) {
        actionType = type;
        owner = f;
        itemPageUrl = pageUrl;
    }

    @Override
    public final void run() {
        switch (actionType)
        {
            case ACTION_BROWSER_PAGE_SHOW_DOWNLOAD_POPUP:
                this.owner.notifyPlatformDetected(null);
                this.owner.extractUrl(this.itemPageUrl, false);
            break;

            default:
                this.owner.pendingVideoUrl = itemPageUrl;
                this.owner.extractUrl(itemPageUrl, true);
            break;
        }
    }


}
