package app.config

import app.download.SiteInfo
import app.download.SourceSite
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit

/**
 * The app's settings: the remote config fills them at start. httpClient is the one HTTP client
 * every extractor builds on, so a run or a test can send all requests elsewhere.
 */
object AppConfig {
    const val MAX_FILE_NAME_LENGTH = 120

    /** Where feedback mail goes (remote config). */
    @JvmField
    var supportEmail = ""

    @JvmField
    var httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The site this build downloads from; the all-downloader takes every link. */
    @JvmField
    var selectedSite: SiteInfo = SourceSite.ALL_DOWNLOADER.source

    /** Per site name, the comma-separated extractor names to try in order (remote config). */
    @JvmField
    val sourceExtractors = HashMap<String, String>()

    fun getSourceExtractors(siteName: String): String = sourceExtractors[siteName] ?: ""
}
