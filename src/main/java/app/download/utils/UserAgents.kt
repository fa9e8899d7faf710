package app.download.utils

/** The User-Agent header that extractor requests send: a desktop Chrome browser. */
object UserAgents {
    @JvmStatic
    fun userAgent(): String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
}
