package app.downloader

import app.download.UrlItem
import yd.k_2
import yd.l_2
import yd.s_2

class VliveCookieJar(
    private val cookieStore: HashMap<String, List<k_2>>,
    private val urlItem: UrlItem
) : l_2 {

    override fun a(url: s_2): List<k_2> {
        // A host with no stored cookies gets an empty list, never null.
        return cookieStore[url.e] ?: ArrayList()
    }

    // Stores the cookies and appends each one to the url item's cookie header.
    override fun b(url: s_2, cookies: List<k_2>) {
        // Stores the cookies per host and appends each to urlItem.cookie followed by ";", which is
        // then returned with the page.
        cookieStore[url.e] = cookies
        for (cooki in cookies)
            urlItem.cookie = "${urlItem.cookie}$cooki;"
    }
}
