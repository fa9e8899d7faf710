/*
 * Keeps each host's latest cookies for an OkHttp client and also builds one "name=value;" string
 * of every cookie received, shared through the ObjectRef so the caller can read it after the call.
 */
package app.downloader

import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import kotlin.jvm.internal.Ref

class VimeoCookieJar(
    private val cookieStore: HashMap<String, List<Cookie>>,
    private val cookieRef: Ref.ObjectRef<String>
) : CookieJar {

    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        // Hosts with no saved cookies get an empty list.
        return cookieStore[url.host] ?: ArrayList()
    }

    // Stores the cookies and appends each one to the collected cookie header.
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        cookieStore[url.host] = cookies
        for (cooki in cookies)
            cookieRef.element = "${cookieRef.element}${cooki.name}=${cooki.value};"
    }
}
