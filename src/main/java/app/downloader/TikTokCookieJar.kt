package app.downloader

import kotlin.jvm.internal.Ref
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

/**
 * Keeps cookies per host and appends each one as "cookie;" to cookieText.element, which
 * fetchFormAndCookie reads after the request.
 */
class TikTokCookieJar(
    private val cookieMap: HashMap<String, MutableList<Cookie>>,
    private val cookieText: Ref.ObjectRef<String>
) : CookieJar {
    override fun loadForRequest(url: HttpUrl): MutableList<Cookie> {
        return cookieMap.getOrElse(url.host) { mutableListOf() }
    }

    override fun saveFromResponse(
        url: HttpUrl,
        cookieList: List<Cookie>
    ) {
        cookieMap[url.host] = cookieList.toMutableList()
        cookieList.forEach {
            cookieText.element += "${it.name}=${it.value};"
        }
    }
}
