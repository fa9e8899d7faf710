/*
 * Handles taps on the story viewer's controls, with the integer action choosing one of four
 * behaviours: 0 shows the configured ad and closes the activity, 1 and 2 step the segmented
 * progress bar back or forward, and any other value builds a download listing for the current
 * story item. The download path reads the activity's itemJson, schedules a progress pause, shows
 * the sheet's loading state, fills a DownloadDatas with one option per distinct resolution and
 * extension, then hands it to the activity's options sheet. Each path logs its own analytics event
 * first or last. JSON errors raised while parsing leave onClick through sneakyThrow without being
 * wrapped.
 */
package ui.story.listeners;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.facebook.appevents.AppEventsCommon;

import app.ads.AdInstance;
import app.config.AppConfig;
import download.video.tiktok.nowatermark.tiktokdownloader.R;
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.insta.InstaStoryViewActivity;

import java.util.ArrayList;
import java.util.Objects;

import app.download.DownloadDatas;
import app.download.DownloadOption;
import app.download.FileType;
import app.download.MediaCategory;
import app.download.SiteId;
import app.download.utils.MediaUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import pt.tornelas.segmentedprogressbar.SegmentedProgressBar;

import app.download.ui.DownloadOptionsSheet;

public final class StoryControlClickListener implements View.OnClickListener {
    /**
     * Picks the branch in onClick; negative values and anything above 2 fall through to the
     * download branch.
     */
    public final int action;
    public final InstaStoryViewActivity activity;

    public StoryControlClickListener(InstaStoryViewActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        try {
            switch (action) {
                case 0:
                    {
                        // A null AppConfig.adInstance skips the ad, but the close event is still
                        // logged and the activity still finishes.
                        AdInstance adInstance = AppConfig.adInstance;
                        if (adInstance != null) {
                            adInstance.show(activity);
                        }
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storyActivityClickClose", null);
                        activity.finish();
                        return;
                    }
                case 1:
                    {
                        ((SegmentedProgressBar) activity.binding.contentView).previous();
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storyActivityClickPrev", null);
                        return;
                    }
                case 2:
                    {
                        ((SegmentedProgressBar) activity.binding.contentView).next();
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storyActivityClickNext", null);
                        return;
                    }
                default:
                    {
                        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storyActivityClickExtractDownloadUrls", null);
                        // With no item loaded only an error event is logged, so the sheet, ad and
                        // progress state are left untouched.
                        if (activity.itemJson == null) {
                            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("storyActivityItemJsonNullError", null);
                        } else {
                            // Posted 100 ms later on the main looper; StoryProgressRunnable with
                            // action 2 pauses the progress bar, so the story does not advance
                            // while the options sheet is up.
                            new Handler(Looper.getMainLooper()).postDelayed(new StoryProgressRunnable(activity, 2), 100L);
                            DownloadOptionsSheet loadingSheet = activity.optionsSheet;
                            if (loadingSheet != null) {
                                loadingSheet.showLoadingSheet();
                            }
                            AdInstance adInstance = AppConfig.adInstance;
                            if (adInstance != null) {
                                adInstance.show(activity);
                            }
                            // The same list object is given to DownloadDatas here and set again at
                            // the end, so options added below are already visible through
                            // downloadData.
                            ArrayList<DownloadOption> downloadOptions = new ArrayList<>();
                            JSONObject storyItem = activity.itemJson;
                            DownloadDatas downloadData = new DownloadDatas(new StringBuilder("https://www.instagram.com/stories/")
                                    .append(activity.username).append('/')
                                    .append(storyItem != null ? storyItem.getString("pk") : null).append('/')
                                    .toString(), downloadOptions);
                            downloadData.setTitle(activity.username);
                            downloadData.setWebId(activity.itemJson.getString("pk"));
                            downloadData.setSuccess(true);
                            // The preview image is always the first image candidate; an empty
                            // candidates array makes getJSONObject(0) throw, which leaves onClick
                            // through sneakyThrow before the sheet gets any data.
                            downloadData.setImageUrl(activity.itemJson.getJSONObject("image_versions2").getJSONArray("candidates")
                                    .getJSONObject(0).getString("url"));
                            // Image stories list image candidates; video stories list every video
                            // version plus a cover image option.
                            if (!activity.isVideo) {
                                JSONArray candidates = activity.itemJson.getJSONObject("image_versions2").getJSONArray("candidates");
                                int length = candidates.length();
                                for (int index = 0; index < length; index++) {
                                    // Only the first six image candidates are offered
                                    if (index > 5) {
                                        break;
                                    }
                                    JSONObject imageObj = candidates.getJSONObject(index);
                                    String url = imageObj.getString("url");
                                    // The label is width and height joined by "x", for example
                                    // width 1080 and height 1920 give "1080x1920".
                                    String resolution = imageObj.getString("width") + "x" + imageObj.getString("height");
                                    String fileExt;
                                    // The extension comes from MimeTypeMap; a null URL or any
                                    // exception from the lookup falls back to an empty string, so
                                    // the option is still added.
                                    try {
                                        if (url == null) {
                                            fileExt = "";
                                        } else {
                                            fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        fileExt = "";
                                    }
                                    // Counts existing options with the same resolution and
                                    // extension; only a zero count adds a new one, so two
                                    // candidates both "1080x1920" with "jpg" yield a single
                                    // option.
                                    int matches = 0;
                                    for (DownloadOption option : downloadOptions) {
                                        if (Objects.equals(option.getResolution(), resolution) && Objects.equals(option.getFileExt(), fileExt)) {
                                            matches++;
                                        }
                                    }
                                    if (matches <= 0) {
                                        FileType fileType = MediaCategory.IMAGE.getFileType();
                                        // Each option carries its own headers object: a Referer of
                                        // the site's base URL plus "/", the activity's cookie, a
                                        // fixed mobile User-Agent and an app id header, for use
                                        // when the file is fetched.
                                        JSONObject headers = new JSONObject();
                                        headers.put("Referer", SiteId.INSTAGRAM.getSiteInfo().getBaseUrl() + "/");
                                        headers.put("Cookie", activity.getCookie());
                                        headers.put("User-Agent",
                                                "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                                        headers.put("X-IG-App-ID", "YOUR_INSTAGRAM_APP_ID");
                                        // The resolution string fills both the second and the
                                        // seventh constructor arguments; image options get an
                                        // empty poster URL.
                                        downloadOptions.add(new DownloadOption(url, resolution, fileType, fileExt, "", 0L, resolution, headers, ""));
                                    }
                                }
                            } else {
                                // The int cast applies to getDouble before the multiply, so
                                // fractions of a second are dropped: a duration of 15.7 gives 15 *
                                // 1000 = 15000 ms.
                                int miliSecs = (int) activity.itemJson.getDouble("video_duration") * 1000;
                                downloadData.setDuration(miliSecs);
                                // Dividing back by 1000 hands formatDuration whole seconds, 15 in
                                // the example above.
                                downloadData.setDurationStr(MediaUtils.INSTANCE.formatDuration(miliSecs / 1000));
                                JSONArray videoVersions = activity.itemJson.optJSONArray("video_versions");
                                // Unlike the image branch there is no cap here, so every entry in
                                // video_versions is examined.
                                int length = videoVersions.length();
                                int index = 0;
                                while (index < length) {
                                    JSONObject videoObj = videoVersions.getJSONObject(index);
                                    String url = videoObj.getString("url");
                                    index++;
                                    String resolution = videoObj.getString("width") + "x" + videoObj.getString("height");
                                    String fileExt;
                                    try {
                                        if (url == null) {
                                            fileExt = "";
                                        } else {
                                            fileExt = MimeTypeMap.getFileExtensionFromUrl(url);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                        fileExt = "";
                                    }
                                    // Same duplicate check as for images: a version whose
                                    // resolution and extension already appear is skipped.
                                    int matches = 0;
                                    for (DownloadOption option : downloadOptions) {
                                        if (Objects.equals(option.getResolution(), resolution) && Objects.equals(option.getFileExt(), fileExt)) {
                                            matches++;
                                        }
                                    }
                                    if (matches <= 0) {
                                        FileType fileType = MediaCategory.VIDEO.getFileType();
                                        JSONObject headers = new JSONObject();
                                        headers.put("Referer", SiteId.INSTAGRAM.getSiteInfo().getBaseUrl() + "/");
                                        headers.put("Cookie", activity.getCookie());
                                        headers.put("User-Agent",
                                                "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                                        headers.put("X-IG-App-ID", "YOUR_INSTAGRAM_APP_ID");
                                        // Video options carry the story's first image candidate as
                                        // their poster.
                                        String posterUrl = downloadData.getImageUrl();
                                        downloadOptions.add(new DownloadOption(url, resolution, fileType, fileExt, "", 0L, resolution, headers, posterUrl));
                                    }
                                }
                                // Thumb image
                                String originalWidth = activity.itemJson.getString("original_width");
                                // The cover's resolution comes from original_width and
                                // original_height, not from the image candidate, for example 720
                                // and 1280 give "720x1280".
                                String thumbResolution = originalWidth + "x" + activity.itemJson.getString("original_height");
                                String coverUrl = downloadData.getImageUrl();
                                // The cover option is labelled with a localized string instead of
                                // a resolution.
                                String coverTitle = activity.getString(R.string.video_cover_photo);
                                FileType fileType = MediaCategory.IMAGE.getFileType();
                                String imageUrl = downloadData.getImageUrl();
                                String fileExt;
                                try {
                                    if (imageUrl == null) {
                                        fileExt = "";
                                    } else {
                                        fileExt = MimeTypeMap.getFileExtensionFromUrl(imageUrl);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    fileExt = "";
                                }
                                JSONObject headers = new JSONObject();
                                headers.put("Referer", SiteId.INSTAGRAM.getSiteInfo().getBaseUrl() + "/");
                                headers.put("Cookie", activity.getCookie());
                                headers.put("User-Agent",
                                        "Mozilla/5.0 (Linux; U; Android 4.0.4; en-gb; GT-I9300 Build/IMM76D) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
                                headers.put("X-IG-App-ID", "YOUR_INSTAGRAM_APP_ID");
                                String posterUrl = downloadData.getImageUrl();
                                // Appended after the video options with no duplicate check, so a
                                // video story always ends with exactly one cover option.
                                downloadOptions.add(new DownloadOption(coverUrl, coverTitle, fileType, fileExt, "", 0L, thumbResolution, headers, posterUrl));
                            }
                            // Sets the same list that the constructor already received.
                            downloadData.setDownloadOptions(downloadOptions);
                            DownloadOptionsSheet optionsSheet = activity.optionsSheet;
                            if (optionsSheet != null) {
                                // The callback is attached before showInfo so the user's choice in
                                // the sheet reaches activity.optionsHelper.
                                optionsSheet.setCallback(activity.optionsHelper);
                            }
                            if (optionsSheet != null) {
                                optionsSheet.showInfo(downloadData);
                            }
                        }
                        return;
                    }
            }
        } catch (Throwable throwable) {
            // Any Throwable, including checked JSONException, is rethrown as the original object
            // rather than wrapped.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked JSON errors unchanged from a method that cannot declare them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The generic cast has no effect at run time, so this throws the original throwable; the
        // RuntimeException return type only lets callers write throw sneakyThrow(t) to end the
        // method.
        throw (T) thrown;
    }
}
