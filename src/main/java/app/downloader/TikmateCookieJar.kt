package app.downloader

import kotlin.jvm.internal.Ref
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.HashMap

/**
 * A per-host store. Each save replaces that host's list instead of merging.
 */
class TikmateCookieJar(val cookieStore: HashMap<String, List<Cookie>>, val cookieText: Ref.ObjectRef<String>): CookieJar {
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Load cookies for the given URL, or return an empty list if none exist
        return cookieStore[url.host] ?: mutableListOf()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Save the cookies for the URL
        cookieStore[url.host] = cookies
        // Every received cookie's name=value plus ";" is appended, so repeated responses keep
        // extending the text.
        cookies.forEach { cookieText.element += "${it.name}=${it.value};" }
    }
}
