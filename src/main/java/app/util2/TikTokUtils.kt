/*
 * Helpers for escaping bytes, gathering lowercase text and keywords from Android view trees, and
 * turning TikTok links into a username, a video ID or a final URL. The view helpers walk parents
 * and children through ViewTreeHelper. They route errors through the file's own CrashGuard, which
 * never reports anything disabled and logs each error. resolveTikTokUrl and its network request
 * are blocking. The secondary constructor only configures a SwipeDismissBehavior.
 */
package app.util2

import app.config.AppConfig
import android.content.res.Resources
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.behavior.SwipeDismissBehavior
import app.download.SiteId
import app.download.utils.UserAgents
import app.logging.ErrorLogger
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

class TikTokUtils {

    companion object {

        @JvmField
        val instance = TikTokUtils()

        @JvmStatic
        fun escapeBytes(bytes: ByteArray): String {
            val builder = StringBuilder(bytes.size)
            for (i in 0 until bytes.size) {
                val b = bytes[i]
                when (b.toInt()) {
                    0x07 -> builder.append("\\a")
                    0x08 -> builder.append("\\b")
                    0x09 -> builder.append("\\t")
                    0x0a -> builder.append("\\n")
                    0x0b -> builder.append("\\v")
                    0x0c -> builder.append("\\f")
                    0x0d -> builder.append("\\r")
                    0x22 -> builder.append("\\\"")
                    0x27 -> builder.append("\\'")
                    0x5c -> builder.append("\\\\")
                    else -> if (b >= 0x20 && b <= 0x7e) {
                        // Printable ASCII characters are appended as-is.
                        builder.append(b.toChar())
                    } else {
                        // Emits an octal escape for non-printable characters.
                        builder.append('\\')
                        // The masks make sign extension harmless. Byte 0xFF is -1 as an Int, and
                        // its digits come out 3, 7, 7, giving \377. OR with 0x30 maps each 0..7
                        // value to the digit character.
                        builder.append((b.toInt().ushr(6) and 0x3 or 0x30).toChar())
                        builder.append((b.toInt().ushr(3) and 0x7 or 0x30).toChar())
                        builder.append((b.toInt() and 0x7 or 0x30).toChar())
                    }
                }
            }
            return builder.toString()
        }

        @JvmStatic
        fun collectSiblingTexts(view: View): List<String>? {
            return run traceCall@ {
                if (CrashGuard.isDisabled(TikTokUtils::class.java)) {
                    return@traceCall null
                }
                return@traceCall try {
                    val siblingTexts = ArrayList<String>()
                    val parentGroup = ViewTreeHelper.getParentGroup(view)
                    if (parentGroup != null) {
                        for (sibling in ViewTreeHelper.getChildViews(parentGroup)) {
                            if (view !== sibling) {
                                val vtexts: List<String>? = instance.collectViewTexts(sibling)
                                // If a sibling's collection fails and returns null, the !! throws.
                                // The whole call is then logged and returns null rather than
                                // partial results.
                                siblingTexts.addAll(vtexts!!)
                            }
                        }
                    }
                    siblingTexts
                } catch (throwable: Throwable) {
                    CrashGuard.handleError(throwable, TikTokUtils::class.java)
                    null
                }
            }
        }

        @JvmStatic
        fun collectViewKeywords(view: View): List<String>? {
            return run traceCall@ {
                if (CrashGuard.isDisabled(TikTokUtils::class.java)) {
                    return@traceCall null
                }
                return@traceCall try {
                    val keywords = ArrayList<String>()
                    keywords.add(ViewTreeHelper.getViewClassName(view))
                    if (view.tag != null) keywords.add(view.tag.toString())
                    if (view.contentDescription != null) {
                        keywords.add(view.contentDescription.toString())
                    }
                    try {
                        if (view.id != -1) {
                            val resName = view.resources.getResourceName(view.id)
                            // For example, "pkg:id/title_text" splits into two parts, and
                            // "title_text" is kept. A name with any other number of slashes adds
                            // nothing.
                            val parts = Regex("/").split(resName, 0).toTypedArray()
                            // Extracts the resource ID name.
                            // The input format is `package_name:id/resource_id_name`.
                            if (parts.size == 2) {
                                keywords.add(parts[1])
                            }
                        }
                    } catch (ignored: Resources.NotFoundException) {
                    }
                    val lowercased = ArrayList<String>()
                    for (keyword in keywords) if (keyword.isNotEmpty() && keyword.length <= 100) lowercased.add(keyword.lowercase(Locale.getDefault()))
                    lowercased
                } catch (throwable: Throwable) {
                    CrashGuard.handleError(throwable, TikTokUtils::class.java)
                    null
                }
            }
        }


        @JvmStatic
        fun parseTikTokUrl(url: String): ArrayList<String> {
            val urls = ArrayList<String>()
            try {
                val pattern = Pattern.compile("https:\\/\\/www\\.tiktok\\.com\\/@(.*?)\\/video\\/([0-9]+)")
                val matcher = pattern.matcher(url)
                // When nothing matches, reading the groups throws, and control moves to the
                // fallback.
                matcher.find()
                matcher.group(0)
                val username = matcher.group(1)
                val videoId = matcher.group(2)
                urls.add(username)
                urls.add(videoId)
            } catch (e: Exception) {
                e.printStackTrace()
                val replacedUrl = url.replace("https://", "").replace("http://", "").replace(".html", "")
                if (replacedUrl.contains("m.tiktok")) {
                    val cutUrl = replacedUrl.split("/")
                    urls.add("")
                    urls.add(cutUrl.last())
                }
            }
            return urls
        }

        @JvmStatic
        fun containsAnyKey(indicators: List<String>, keys: List<String>): Boolean {
            return run traceCall@ {
                if (CrashGuard.isDisabled(TikTokUtils::class.java)) {
                    return@traceCall false
                }
                return@traceCall try {
                    for (indicator in indicators) {
                        var contains = false
                        if (!CrashGuard.isDisabled(instance)) {
                            try {
                                for (key in keys) {
                                    if (indicator.contains(key)) {
                                        contains = true
                                        break
                                    }
                                }
                            } catch (throwable: Throwable) {
                                CrashGuard.handleError(throwable, instance)
                            }
                        }
                        if (contains) return@traceCall true
                    }
                    false
                } catch (throwable: Throwable) {
                    CrashGuard.handleError(throwable, TikTokUtils::class.java)
                    false
                }
            }
        }


        @JvmStatic
        fun resolveTikTokUrl(url: String?): String {
            try {
                val cutUrl = url!!.replace("https://", "").replace("http://", "")
                val parts = cutUrl.split("tiktok.com")
                if (parts[0] == "" || parts[0] == "www.") {
                    return url
                }
            } catch (e: Exception) {
                ErrorLogger.instance.log(e)
            }

            val siteInfo = SiteId.TIKTOK.info
            // Copies the shared client with shorter timeouts. execute() blocks, so this must not
            // run on the main thread.
            val client: OkHttpClient = AppConfig.httpClient
                    .newBuilder()
                    .connectTimeout(8, TimeUnit.SECONDS)
                    .readTimeout(10, TimeUnit.SECONDS)
                    .build()
            val requestBuilder = Request.Builder()
            requestBuilder.addHeader("Referer", siteInfo.baseUrl + "/")
            requestBuilder.addHeader("User-Agent", UserAgents.getUserAgent())
            requestBuilder.addHeader("cache-control", "no-cache")
            requestBuilder.addHeader("sec-ch-ua", "\" Not A;Brand\";v=\"99\", \"Chromium\";v=\"96\", \"Google Chrome\";v=\"96\"")
            requestBuilder.addHeader("sec-ch-ua-mobile", "?0")
            requestBuilder.addHeader("sec-ch-ua-platform", "\"macOS\"")
            requestBuilder.url(url!!)
            // response.request.url is the URL of the last request made, so after redirects it is
            // where the chain ended.
            val response = client.newCall(requestBuilder.build()).execute()
            return if (response.request.url.toString().contains("m.tiktok.com/v/")) {
                var requestedUrl = response.request.url.toString()
                // Drops the query string.
                val queryIndex = requestedUrl.indexOf("?")
                if (queryIndex > -1) {
                    requestedUrl = requestedUrl.substring(0, queryIndex)
                }
                // For example, …/m.tiktok.com/v/6789/?lang=en loses its query and trailing slash,
                // leaving the last segment 6789. The result is baseUrl plus /@v/video/6789.
                val videoId = requestedUrl.trimEnd('/')
                        .replace("https://", "")
                        .replace("http://", "")
                        .split("/")
                        .last()
                        .trim { it <= ' ' }

                siteInfo.baseUrl + "/@v/video/" + videoId
            } else {
                // Any other final URL is returned without its query string.
                var requestedUrl = response.request.url.toString()
                val queryIndex = requestedUrl.indexOf("?")
                if (queryIndex > -1) {
                    requestedUrl = requestedUrl.substring(0, queryIndex)
                }
                requestedUrl
            }
        }
    }

    /**
     * Alpha fades between 10% and 60% of the swipe distance, and dismissal is allowed only by
     * swiping from start to end.
     */
    constructor(behavior: SwipeDismissBehavior<*>) {
        // Configures the given swipe-dismiss behavior.
        behavior.setStartAlphaSwipeDistance(0.1f)
        behavior.setEndAlphaSwipeDistance(0.6f)
        behavior.setSwipeDirection(SwipeDismissBehavior.SWIPE_DIRECTION_START_TO_END)
    }

    constructor()

    /**
     * Walks the tree depth first, in child order. A view that is neither a TextView nor a
     * ViewGroup gives an empty list.
     */
    fun collectViewTexts(view: View): List<String>? {
        return run traceCall@{
            if (CrashGuard.isDisabled(this)) {
                return@traceCall null
            }
            return@traceCall try {
                val viewTexts = ArrayList<String>()
                // EditText is a TextView subclass, so it must be tested first, or user input would
                // be collected.
                if (view is EditText) {
                    return@traceCall viewTexts
                }
                if (view is TextView) {
                    val text = view.text.toString()
                    if (text.isNotEmpty() && text.length < 100) { // Skips empty or long texts.
                        viewTexts.add(text.lowercase(Locale.getDefault()))
                    }
                    return@traceCall viewTexts
                }
                // A null result from a child makes the !! throw, which turns this whole call into
                // null.
                val childViews = ViewTreeHelper.getChildViews(view)
                for (subview in childViews) {
                    val subviewTexts: List<String>? = collectViewTexts(subview)
                    viewTexts.addAll(subviewTexts!!)
                }
                viewTexts
            } catch (throwable: Throwable) {
                CrashGuard.handleError(throwable, this)
                null
            }
        }
    }

}

/** The crash guard of the view-text helpers above: no object is ever disabled; errors are logged. */
private object CrashGuard {
    fun isDisabled(o: Any): Boolean = false
    fun handleError(e: Throwable, o: Any) = ErrorLogger.log(e)
}

/** The view-tree lookups of the view-text helpers above. */
private object ViewTreeHelper {
    fun getParentGroup(view: View): ViewGroup? = view.parent as? ViewGroup
    /**
     * Children are listed in index order. A non-group view has none.
     */
    fun getChildViews(view: View): List<View> = if (view is ViewGroup) List(view.childCount) { view.getChildAt(it) } else emptyList()
    fun getViewClassName(view: View): String = view.javaClass.simpleName
}
