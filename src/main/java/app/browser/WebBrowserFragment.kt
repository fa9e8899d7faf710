package app.browser

import android.content.DialogInterface
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.facebook.appevents.j_2
import config.AppConfig
import app.downloader.CustomExtractor
import entity.HistoryItem
import java.net.URL
import java.util.Date
import java.util.concurrent.CancellationException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import logging.ErrorLogger
import app.download.MediaCategory
import app.download.PremiumBoughtEvent
import app.download.SiteId
import app.download.SiteInfo
import app.download.UrlItem
import org.greenrobot.eventbus.EventBus
import premium.PremiumManager
import app.download.utils.DownloadUtils

/**
 * A simple browser to browse to websites to download their video
 */
class WebBrowserFragment : Fragment() {

    private fun addHistory(
        url: String,
        urlUri: URL
    ) {
        browserHistoryDao.insert(
            HistoryItem(
                0L,
                downloadResult.title,
                url,
                "${urlUri.protocol}://${urlUri.host}/favicon.ico",
                0,
                Date()
            )
        )
    }

    /**
     * Tries the extractors of the given [webSource] one after another until one of them returns
     * download options, reports the outcome and shows the result while the fragment is visible
     */
    private suspend fun CoroutineScope.extractDownloadOptions(
        webSource: Ref.ObjectRef<SiteInfo>,
        urlItem: UrlItem,
        urlForExtract: String,
    ) = try {
        // only supported web sources have extractors, unsupported ones are just reported
        webSource.element?.let {
            // The name is normalized and split on commas, so one site can list several extractors,
            // tried in that order. An empty normalized name falls back to the raw name.
            val supportedSources = AppConfig.normalize(it.name).ifEmpty { it.name }.split(",")
            for (s in supportedSources) {
                val me = DownloadUtils.instance.getSourceByName(s.trim())
                if (me == null) {
                    j_2.b.firebaseAnalytics.logEvent("browserNullExtractorError", null)
                    continue
                }
                val retVal =
                    me.resolve(urlItem, true)
                // Stops here if the job was cancelled during resolve, before any result is merged
                // into downloadResult.
                ensureActive()
                // the first extractor that returns download options ends the loop
                if (!retVal?.downloadOptions.isNullOrEmpty()) {
                    addHistory(urlForExtract)
                    downloadResult.merge(retVal, false)
                    try {
                        // a TikTok page resolved by another extractor without audio options gets the custom extractor too
                        if (webSource.element == SiteId.TIKTOK.siteInfo && me.source != SiteId.TIKTOK.siteInfo) {
                            val audioCount = downloadResult?.downloadOptions
                                ?.count { option -> option.category == MediaCategory.AUDIO.value } ?: 0
                            // Zero audio options is the only case that triggers the extra
                            // extraction.
                            if (audioCount < 1) {
                                val customResult = CustomExtractor().resolve(urlItem, false)
                                ensureActive()
                                if (customResult.downloadOptions.size > 0) {
                                    j_2.b.firebaseAnalytics.logEvent("tiktokCustomExtractSuccess", null)
                                    downloadResult?.merge(customResult, true)
                                } else {
                                    j_2.b.firebaseAnalytics.logEvent("tiktokCustomExtractFail", null)
                                }
                            }
                        }
                    } catch (e: Exception) {
                        // the custom extraction is optional, its failures are ignored
                    }
                    j_2.b.firebaseAnalytics.logEvent("wbExtractSuc_" + me.source.name, null)
                    break
                } else {
                    // A failing extractor is logged with the page URL, and the loop moves on to
                    // the next name.
                    j_2.b.firebaseAnalytics.logEvent("wbExtractFail_" + me.source.name,
                        Bundle().apply { putString("item_url", urlForExtract) }
                    )
                }
            }
            // Logged for every supported source, whether or not an extractor succeeded.
            j_2.b.firebaseAnalytics.logEvent("browserExtractSupportedWebSource", null)
        } ?: run {
            j_2.b.firebaseAnalytics.logEvent("browserExtractNotSupportedWebSource", null)
        }
        if (downloadResult.downloadOptions.size > 0) {
            j_2.b.firebaseAnalytics.logEvent("browserExtractDownloadUrlsSuccess", null)
        } else {
            j_2.b.firebaseAnalytics.logEvent(
                "browserExtractDownloadUrlsFail",
                Bundle().apply { putString("item_url", urlForExtract) }
            )
        }
        // Checked once more before switching threads, so a cancelled job never reaches the UI.
        ensureActive()
        withContext(Dispatchers.Main) {
            // Results are only shown while the fragment is visible.
            if (isVisible) (extractor)?.showInfo(downloadResult)
        }
    } catch (e: CancellationException) {
        ErrorLogger.d(e)
        j_2.b.firebaseAnalytics.logEvent("browserExtractCancellationException", null)
    } catch (e: Exception) {
        ErrorLogger.d(e)
        j_2.b.firebaseAnalytics.logEvent("browserExtractException", Bundle().apply { putString("item_url", urlForExtract) })
    }

    object NoOpClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {}
    }

    class ConditionalUiClickListener(
        private val flag: Ref.BooleanRef,
        private val fragment: WebBrowserFragment
    ) : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // Acts only when the flag is set and premium is active. It refreshes the config, then
            // posts the event on the UI thread.
            if (flag.element && PremiumManager.isPremium) {
                AppConfig.refresh()
                fragment.requireActivity().runOnUiThread(PostEventRunnable)
            }
        }
    }

    object PostEventRunnable : Runnable {
        override fun run() {
            EventBus.getDefault().post(PremiumBoughtEvent())
        }
    }
}
