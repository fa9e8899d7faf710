package app.downloader

import util.DialogRef
import yd.Cookie
import yd.CookieJar
import yd.HttpUrl

/**
 * Keeps cookies per host and appends each one as "cookie;" to dialogRef.element, which
 * fetchFormAndCookie reads after the request.
 */
class TikTokCookieJar(
    private val cookieMap: HashMap<String, MutableList<Cookie>>,
    private val dialogRef: DialogRef<String>
) : CookieJar {
    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        return cookieMap.getOrElse(url.host) { mutableListOf() }
    }

    override fun saveFromResponse(
        url: HttpUrl,
        cookieList: MutableList<Cookie>
    ) {
        cookieMap[url.host] = cookieList
        cookieList.forEach {
            dialogRef.element += "$it;"
        }
    }
}
