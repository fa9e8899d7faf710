package app.downloader

import app.download.UrlItem
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import java.util.HashMap

/**
 * Keeps cookies per host for the client and also appends each one as "cookie;" to urlItem.cookie.
 * A per-host store. Each save replaces that host's list rather than merging into it.
 */
class NaverCookieJar(val cookieStore: HashMap<String, List<Cookie>>, val urlItem: UrlItem): CookieJar {
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Load cookies for the given URL, or return an empty list if none exist
        return cookieStore[url.host] ?: mutableListOf()
    }

    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Save the cookies for the URL
        cookieStore[url.host] = cookies
        // Each cookie's name=value plus ";" is appended to the item's cookie text, which is never
        // cleared here.
        cookies.forEach { urlItem.cookie += "${it.name}=${it.value};" }
    }
}//end class
