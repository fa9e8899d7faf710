package app.downloader

import yd.k_2
import yd.l_2
import yd.s_2
import kotlin.jvm.internal.Ref

class VimeoCookieJar(
    private val cookieStore: HashMap<String, List<k_2>>,
    private val cookieRef: Ref.ObjectRef<String>
) : l_2 {

    override fun a(url: s_2): List<k_2> {
        // A host with no stored cookies gets an empty list, never null.
        return cookieStore[url.e] ?: ArrayList()
    }

    // Stores the cookies and appends each one to the collected cookie header.
    override fun b(url: s_2, cookies: List<k_2>) {
        // Cookies are stored per host, and each one is appended to the shared header followed by
        // ";".
        cookieStore[url.e] = cookies
        for (cooki in cookies)
            cookieRef.element = "${cookieRef.element}$cooki;"
    }
}
