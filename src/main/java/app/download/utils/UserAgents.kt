package app.download.utils

/** The User-Agent header that extractor requests send: a desktop Chrome browser. */
object UserAgents {
    /** Other spellings the extractors use for the same header value. */
    @JvmStatic
    fun randomUserAgent(): String = userAgent()

    @JvmStatic
    fun defaultUserAgent(): String = userAgent()

    @JvmStatic
    fun getRandomUserAgent(): String = userAgent()

    @JvmStatic
    fun get(): String = userAgent()

    @JvmStatic
    fun getUserAgent(): String = userAgent()

    @JvmStatic
    fun userAgent(): String =
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
}
