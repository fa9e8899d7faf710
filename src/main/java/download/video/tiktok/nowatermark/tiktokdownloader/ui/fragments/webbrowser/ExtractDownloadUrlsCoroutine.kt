/*
 * Finds extractors for a page URL, runs them until one yields items, merges that result into the
 * host fragment's download list, and then refreshes the fragment's download sheet on the main
 * thread. Extractor names come from ad settings for the detected source. If those are empty, they
 * come from a lookup by source and URL, as a comma-separated list tried in order. When a TikTok
 * page is handled by a non-TikTok extractor and the merged list has no audio items, a second fetch
 * adds that fetch's items minus its first video. Each stage reports to analytics, and cancellation
 * or any exception ends the run after logging.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.fragments.webbrowser

import android.os.Bundle
import download.video.tiktok.nowatermark.tiktokdownloader.utils.AdSettings
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import app.downloader.CustomExtractor as DownloadDataFetcher
import app.downloader.Downloader as ExtractResult
import app.download.DownloadDatas
import app.download.UrlItem as DownloadRequest
import app.download.MediaCategory as MediaKind
import app.download.SiteId as SourceType
import app.download.SiteInfo as WebSource
import download.video.tiktok.nowatermark.tiktokdownloader.utils.Analytics
import download.video.tiktok.nowatermark.tiktokdownloader.utils.FileActionUtils
import app.logging.ErrorLogger

/**
 * Holds the source in a Ref.ObjectRef so the secondary constructor can wrap a nullable value;
 * element stays null when no source was detected.
 */
class ExtractDownloadUrlsCoroutine(
    private val webSource: Ref.ObjectRef<WebSource>,
    private val urlForExtract: String,
    private val urlItem: DownloadRequest,
    private val fragment: WebBrowserFragment
) {
    /** The fragment hands over the detected source itself (null when none was detected). */
    constructor(
        webSource: WebSource?,
        urlForExtract: String,
        urlItem: DownloadRequest,
        fragment: WebBrowserFragment
    ) : this(Ref.ObjectRef<WebSource>().apply { element = webSource }, urlForExtract, urlItem, fragment)

    /** Runs the extraction in the calling coroutine's scope. */
    suspend fun run() = coroutineScope { invoke(this) }

    /**
     * The scope is used only for ensureActive checks after each network step, so a cancelled scope
     * stops the run before results are applied or the sheet is refreshed.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // Null when there is no source or the settings give nothing for it; an empty string is
            // treated the same way below.
            var source = webSource.element?.let { AdSettings.getSourceExtractors(it.sourceName()) }
            if (source.isNullOrEmpty()) {
                val element = webSource.element
                if (element != null) {
                    val sourceExtractor = FileActionUtils.findExtractor(element.sourceName())
                    if (sourceExtractor != null) {
                        source = sourceExtractor.source.sourceName()
                    }
                }
                // This fallback runs even without a detected source, letting the URL alone pick
                // extractors; if it still yields nothing, the method returns without logging or
                // touching the sheet.
                source = FileActionUtils.resolveExtractors(source, urlForExtract)
            }
            if (source.isNullOrEmpty()) return

            // For example "a, b" splits into "a" and " b"; trimming each entry lets both lookups
            // match, and they are tried left to right.
            val sourceArray = source.split(",")
            var downloadDatas: DownloadDatas? = null

            var tempExtractor: ExtractResult? = null
            for (child in sourceArray) {
                val extractor = FileActionUtils.findExtractor(child.trim())
                // Unknown names are skipped; tempExtractor keeps the last extractor found, which
                // after a break is the one that produced items.
                if (extractor == null) {
                    Analytics.logEvent("browserNullExtractorError")
                    continue
                } else {
                    tempExtractor = extractor
                }
                downloadDatas = extractor.extract(urlItem)
                scope.ensureActive()
                val size = downloadDatas?.items()?.size ?: 0
                if (size > 0) break
                else {
                    // Only a non-empty result counts as a successful extraction
                    downloadDatas = null
                    val bundle = Bundle().apply {
                        putString("item_url", urlForExtract)
                    }
                    Analytics.logEventWithParams("wbExtractFail_${extractor.source.sourceName()}", bundle)
                }
            }
            if (downloadDatas != null) {
                // Remember the last URL that was extracted successfully
                fragment.lastExtractedUrl = urlForExtract

                fragment.downloadDatas.mergeDownloadDatas(downloadDatas)
                // Any failure in this supplementary step is swallowed, so the main result merged
                // above is still logged and shown.
                try {
                    // Jika web source tiktok dan extractor bukan tiktok maka coba compare dan lakukan action khusus
                    if (webSource.element == SourceType.TIKTOK.webSource() && tempExtractor!!.source != SourceType.TIKTOK.webSource()) {
                        // Filter AUDIO items and check if count is less than 1
                        val isEmpty = (fragment.downloadDatas?.items()
                            ?.filter { it.mediaType() == MediaKind.AUDIO.typeName() }?.size ?: 0) < 1

                        // The extra fetch runs only when the merged list has no AUDIO items at
                        // all.
                        if (isEmpty) {
                            val tikTokDatas = DownloadDataFetcher().fetch(urlItem, isM3u8 = false)
                            scope.ensureActive()
                            val tikTokSize = tikTokDatas.items().size
                            if (tikTokSize > 0) {
                                Analytics.logEvent("tiktokCustomExtractSuccess")
                                try {
                                    // Removes the first VIDEO item from the fetched data; if there
                                    // is none, first throws and the empty catch leaves every
                                    // fetched item in place.
                                    val index =
                                        tikTokDatas.items().indexOf(tikTokDatas.items().first { it.mediaType() == MediaKind.VIDEO.typeName() })
                                    tikTokDatas.items().removeAt(index)
                                } catch (e: Exception) {
                                }
                                fragment.downloadDatas?.addDownloadDatas(tikTokDatas, newCategorize = true)
                            } else {
                                Analytics.logEvent("tiktokCustomExtractFail")
                            }
                        }
                    }
                } catch (e: Exception) {
                }

                Analytics.logEvent("wbExtractSuc_${tempExtractor?.source?.sourceName()}")
            }

            Analytics.logEvent("browserExtractSupportedWebSource")
            // Counts the fragment's list rather than this run's local result.
            val dataSize = fragment.downloadDatas.items().size
            if (dataSize > 0) {
                Analytics.logEvent("browserExtractDownloadUrlsSuccess")
            } else {
                val bundle = Bundle().apply {
                    putString("item_url", urlForExtract)
                }
                Analytics.logEventWithParams("browserExtractDownloadUrlsFail", bundle)
            }
            // Last cancellation check before switching to the main thread, where the sheet update
            // checks fragment visibility.
            scope.ensureActive()
            withContext(Dispatchers.Main) {
                ShowDownloadUrlsSheetCoroutine(fragment)()
            }

        } catch (e: CancellationException) {
            // Caught before the generic handler because CancellationException is a subclass of
            // Exception; it is logged rather than rethrown.
            ErrorLogger.d(e)
            Analytics.logEvent("browserExtractCancellationException")
        } catch (e: Exception) {
            ErrorLogger.d(e)
            val bundle = Bundle().apply {
                putString("item_url", urlForExtract)
                // When e.message is null, toString stores the text "null".
                putString("error_message", e.message.toString())
            }
            Analytics.logEventWithParams("browserExtractException", bundle)
        }
    }
}
