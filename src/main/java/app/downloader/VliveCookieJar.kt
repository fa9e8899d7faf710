package app.downloader

import app.download.UrlItem
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl

class VliveCookieJar(
    private val cookieStore: HashMap<String, List<Cookie>>,
    private val urlItem: UrlItem
) : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // A host with no stored cookies gets an empty list, never null.
        return cookieStore[url.host] ?: ArrayList()
    }

    // Stores the cookies and appends each one to the url item's cookie header.
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        // Stores the cookies per host and appends each to urlItem.cookie followed by ";", which is
        // then returned with the page.
        cookieStore[url.host] = cookies
        for (cooki in cookies)
            urlItem.cookie = "${urlItem.cookie}${cooki.name}=${cooki.value};"
    }
}
