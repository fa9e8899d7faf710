/*
 * Handles a file download started in the web view. It maps the MIME type to an extension and logs
 * an analytics event. For a known extension it appends a DownloadOption to the fragment's result,
 * then posts a task to the main looper that shows the download popup and extracts the URL. A MIME
 * type with no extension only logs an event and adds nothing.
 */
package app.browser;

import android.os.Handler;
import android.os.Looper;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONObject;

import app.download.DownloadOption;
import app.download.FileType;
import app.logging.ErrorLogger;
import app.download.utils.MediaUtils;

public final class DownloadStartListener implements DownloadListener {

    public final WebBrowserFragment owner;

    public DownloadStartListener(WebBrowserFragment f) {
        owner = f;
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLenght) {

        try {
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimetype);

            // getExtensionFromMimeType returns null for an unknown or null type, which takes this
            // branch.
            if (extension == null || extension.length() == 0) {
                com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserDownloadListenerEmptyFileEx", null);
            } else {
                ErrorLogger.logger.log("setDownloadListener >> " + url + " , " + extension + " , " + mimetype + " , " + contentLenght + " ,  " + contentDisposition);
                com.facebook.appevents.AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("browserDownloadListenerFoundFile", null);

                FileType mediaItemType = MediaUtils.INSTANCE.getMediaTypeForExtension(extension);
                ArrayList downloadOptions = this.owner.downloadResult.getDownloadOptions();
                String downloadUrl = url;
                String fileTitle = this.owner.downloadResult.getTitle() + "- " + (this.owner.downloadResult.getDownloadOptions().size() + 1);
                String downloadFileExt = extension;

                // The download headers are the page cookie, the browser's user agent and a Referer
                // built from the scheme and host of currentUrl. A malformed currentUrl throws, is
                // logged, and no option is added.
                JSONObject cookie = new JSONObject();
                cookie.put("Cookie", this.owner.cookieHeader);
                cookie.put("User-Agent", userAgent);
                URL u = new URL(this.owner.currentUrl);
                cookie.put("Referer", u.getProtocol() + "://" + u.getHost());
                String lastPageTitle = this.owner.lastPageTitle;
                DownloadOption option =
                        new DownloadOption(downloadUrl, fileTitle, mediaItemType, downloadFileExt, null, 0L, "", cookie, lastPageTitle);
                downloadOptions.add(option);

                // The popup step is posted to the main looper rather than run inline, so the
                // fragment's UI work runs on the main thread.
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new UrlLoadAction(this.owner, url,UrlLoadAction.ACTION_BROWSER_PAGE_SHOW_DOWNLOAD_POPUP));
            }
        } catch (Exception e) {
            ErrorLogger.log(e);
        }
    }
}
