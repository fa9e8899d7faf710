/*
 * Holds a few lookup arrays and two helpers. resolveInviteUrl follows a short link over HTTP to
 * its final URL and cuts off an invite-code suffix. parseHexDigit turns one hex character into its
 * value and accepts both cases, while hexDigits lists only lowercase digits.
 */
package app.util2

import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import app.download.SiteId
import app.download.utils.UserAgents
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import java.util.concurrent.TimeUnit

object UrlResolver {
    @JvmField
    var enabled = false

    @JvmField
    val hexDigits = charArrayOf(
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    )

    @JvmField
    val coordinatorLayoutAttrs = intArrayOf(R.attr.keylines, R.attr.statusBarBackground)

    @JvmField
    val coordinatorLayoutLayoutAttrs = intArrayOf(
            android.R.attr.layout_gravity, R.attr.layout_anchor, R.attr.layout_anchorGravity,
            R.attr.layout_behavior, R.attr.layout_dodgeInsetEdges, R.attr.layout_insetEdge, R.attr.layout_keyline
    )

    @JvmStatic
    fun resolveInviteUrl(shortUrl: String): String {
        // Redirects are followed explicitly, and execute() blocks, so callers must stay off the
        // main thread.
        val client: OkHttpClient = AppConfig.httpClient
                .newBuilder()
                .connectTimeout(8, TimeUnit.SECONDS)
                .readTimeout(10, TimeUnit.SECONDS)
                .followRedirects(true)
                .build()
        val requestBuilder = Request.Builder()
        requestBuilder.addHeader("Referer", "${SiteId.PINTEREST.info.baseUrl}/")
        requestBuilder.addHeader("User-Agent", UserAgents.getUserAgent())
        requestBuilder.addHeader("cache-control", "no-cache")
        requestBuilder.url(shortUrl)
        val response: Response = client.newCall(requestBuilder.build()).execute()
        val url: String = response.request.url.toString()
        // Keeps everything before the marker. For example, a final URL ending in
        // …/pin/123/sent/?invite_code=x gives …/pin/123/.
        return if (url.contains("sent/?invite_code")) {
            url.substringBefore("sent/?invite_code", url)
        } else url
    }

    @JvmStatic
    fun parseHexDigit(c: Char): Int {
        return if (c in '0'..'9' ) {
            c - '0'
        } else if (c in 'a'..'f') {
            c - 'a' + 0xa
        } else if (c in 'A'..'F') {
            c - 'A' + 0xa
        } else {
            throw IllegalArgumentException("Unexpected hex digit: $c")
        }
    }

}
