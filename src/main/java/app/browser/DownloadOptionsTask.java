/*
 * Parses a "|"-separated list of download items, each a comma-separated url, title and type id,
 * into DownloadOption entries on the fragment's download result. Type 0 replaces the title, image
 * and options, then asks the fragment to extract the page URL. Type 1 runs only when the pending
 * URL differs from the search text; it keeps the old title or image when the new one is empty,
 * skips repeated URLs and then notifies detection. Each option carries Cookie and Referer headers,
 * the Referer taken from the pending video URL.
 */
package app.browser;

import android.webkit.MimeTypeMap;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.download.DownloadOption;
import app.download.FileType;
import kotlin.jvm.internal.Intrinsics;
import app.logging.ErrorLogger;
import kotlin.text.StringsKt;

public final class DownloadOptionsTask implements Runnable
{
    /**
     * 0 from the (fragment, url, ...) constructor and 1 from the (pageUrl, fragment, ...)
     * constructor; the two differ only in argument order.
     */
    public final int actionType;
    public final String pageUrl;
    public final WebBrowserFragment owner;
    public final String downloadOptionsJson;
    public final String title;
    public final String imageUrl;


    public DownloadOptionsTask(WebBrowserFragment f, String url, String downloadOptionsJsonStr, String videoTitle, String imageUrl)
    {
        actionType = 0;
        pageUrl = url;
        owner = f;
        downloadOptionsJson = downloadOptionsJsonStr;
        title = videoTitle;
        this.imageUrl = imageUrl;
    }
    public DownloadOptionsTask(String pageUrl, WebBrowserFragment f, String downloadOptionsJsonStr, String videoTitle, String imageUrl) {
        actionType = 1;
        this.pageUrl = pageUrl;
        owner = f;
        downloadOptionsJson = downloadOptionsJsonStr;
        title = videoTitle;
        this.imageUrl = imageUrl;
    }

    @Override
    public final void run()
    {
        try
        {
            switch (actionType)
            {
                case 0:
                {
                    // Set first because each option's Referer below is built from pendingVideoUrl.
                    owner.pendingVideoUrl = pageUrl;
                    // For example, "a,T,1|b,T,2" gives two items. An empty string gives one empty
                    // item, which fails the field access below and is logged.
                    List itemStrings = StringsKt.split(downloadOptionsJson,new String[]{"|"},false,0);
                    owner.downloadResult.setTitle(title);
                    owner.downloadResult.setImageUrl(imageUrl);
                    // The list is cleared before parsing. An item with fewer than three fields or a
                    // non-numeric type is logged and skipped alone, as in the merge path below.
                    owner.downloadResult.getDownloadOptions().clear();
                    int i = 0;
                    for(int length = itemStrings.size() - 1; i <= length; ++i)
                    {
                        try
                        {
                            // parse options: url, title, file type
                            String optionsStr = (String) itemStrings.get(i);

                            List infoList = StringsKt.split(optionsStr,new String[]{","},false,0);

                            String downloadUrl = (String)infoList.get(0);
                            // Numbered by the current list size plus one, e.g. "T- 1" then "T- 2".
                            // An item that throws before being added takes no number.
                            String fileTitle = infoList.get(1) + "- " + (owner.downloadResult.getDownloadOptions().size() + 1);
                            // A non-numeric type id throws NumberFormatException here, which drops
                            // only this item.
                            FileType fileType = FileType.Companion.getFinder().findByTypeId(Integer.parseInt((String) infoList.get(2)));
                            String fileExtension;
                            try
                            {
                                if (downloadUrl == null)
                                    fileExtension = "";
                                else
                                    fileExtension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                            }
                            catch (Exception e)
                            {
                                e.printStackTrace();
                                fileExtension = "";
                            }
                            DownloadOption opt =
                                    new DownloadOption(downloadUrl,
                                            fileTitle,
                                            fileType,
                                            fileExtension, null, 0L, "",
                                            new JSONObject().put("Cookie",owner.cookieHeader)
                                                    .put("Referer",new URL(owner.pendingVideoUrl).getProtocol() + "://" + new URL(owner.pendingVideoUrl).getHost()
                                                    ),
                                            owner.downloadResult.getImageUrl());
                            owner.downloadResult.getDownloadOptions().add(opt);
                        }
                        catch (Exception e)
                        {
                            ErrorLogger.log(e);
                        }
                    }
                    // Runs after the loop even if every item failed and the list is left empty.
                    owner.extractUrl(this.pageUrl, false);
                }
                break;

                default:
                    // An empty pageUrl keeps the earlier pendingVideoUrl, so the Referer comes
                    // from the last known page.
                    if(!pageUrl.isEmpty())
                        owner.pendingVideoUrl = pageUrl;

                    // When the pending URL equals the search text, nothing is changed.
                    // Intrinsics.areEqual treats two nulls as equal.
                    if(!Intrinsics.areEqual(owner.searchText,owner.pendingVideoUrl))
                    {
                        List itemList;
                        {
                            List parsedItems;
                            // An empty string yields an empty list, so no item is parsed; in the
                            // type 0 path it yields one bad item instead.
                            if (downloadOptionsJson.length() == 0) {
                                parsedItems = new ArrayList();
                            } else {
                                parsedItems = StringsKt.split(downloadOptionsJson, new String[]{"|"}, false, 0);
                            }

                            itemList = parsedItems;
                        }

                        String oldTitle = title;
                        // A null or empty title keeps the stored one: "" leaves the previous
                        // title, while "New" replaces it.
                        boolean titleEmpty = title == null || title.length() == 0;
                        if (titleEmpty) {
                            oldTitle = owner.downloadResult.getTitle();
                        }
                        owner.downloadResult.setTitle(oldTitle);

                        // Options built below read the image URL back from the result, so it must
                        // be set before the loop.
                        String oldImageUrl = imageUrl;
                        boolean imageUrlEmpty = imageUrl == null || imageUrl.length() == 0;
                        if (imageUrlEmpty) {
                            oldImageUrl = owner.downloadResult.getImageUrl();
                        }
                        owner.downloadResult.setImageUrl(oldImageUrl);
                        // Because of this clear, the duplicate check below sees only options added
                        // in this loop, so a URL listed twice in the input is added once.
                        owner.downloadResult.getDownloadOptions().clear();
                        int i = 0;
                        for(int length = itemList.size() - 1; i <= length; ++i)
                        {
                            try
                            {
                                // parse options: url, title, file type
                                String optionsStr = (String) itemList.get(i);
                                List infoList = StringsKt.split(optionsStr,new String[]{","},false,0);
                                String downloadUrl = (String)infoList.get(0);

                                if(!owner.downloadResult.containsDownloadUrl(downloadUrl))
                                {
                                    // Only added options count toward the number, so a skipped
                                    // duplicate takes none.
                                    String fileTitle = infoList.get(1) + "- " + (owner.downloadResult.getDownloadOptions().size() + 1);
                                    FileType fileType = FileType.Companion.getFinder().findByTypeId(Integer.parseInt((String) infoList.get(2)));
                                    String fileExtension;
                                    try
                                    {
                                        fileExtension = MimeTypeMap.getFileExtensionFromUrl(downloadUrl);
                                    }
                                    catch (Exception e)
                                    {
                                        e.printStackTrace();
                                        fileExtension = "";
                                    }
                                    DownloadOption opt =
                                            new DownloadOption(downloadUrl,
                                                    fileTitle,
                                                    fileType,
                                                    fileExtension, null, 0L, "",
                                                    new JSONObject().put("Cookie",owner.cookieHeader)
                                                            .put("Referer",new URL(owner.pendingVideoUrl).getProtocol() + "://" + new URL(owner.pendingVideoUrl).getHost()
                                                            ),
                                                    owner.downloadResult.getImageUrl());
                                    owner.downloadResult.getDownloadOptions().add(opt);
                                }
                            }
                            catch (Exception e)
                            {
                                ErrorLogger.log(e);

                            }

                        }
                        // Called once after the loop, whatever number of options was added.
                        owner.notifyPlatformDetected(null);
                    }
                break;
            }


        }
        catch(Throwable error)
        {
            // Per-item failures are caught inside the loops, so whatever reaches here comes from
            // code outside them.
            throw sneakyThrow(error);
        }
    }

    // Rethrows checked URL and JSON exceptions unchanged from run()
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
