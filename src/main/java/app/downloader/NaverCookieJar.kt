package app.downloader

import app.download.UrlItem
import yd.Cookie
import yd.CookieJar
import yd.HttpUrl

/**
 * Keeps cookies per host for the client and also appends each one as "cookie;" to urlItem.cookie.
 */
class NaverCookieJar(
    private val cookieMap: HashMap<String, MutableList<Cookie>>,
    private val urlItem: UrlItem
) : CookieJar {
    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        return cookieMap.getOrElse(url.host) { mutableListOf() }
    }

    override fun saveFromResponse(
        url: HttpUrl,
        cookieList: MutableList<Cookie>
    ) {
        // The host's list is replaced, but urlItem.cookie only grows across responses.
        cookieMap[url.host] = cookieList
        cookieList.forEach {
            urlItem.cookie += "$it;"
        }
    }
}
