package app.download

/**
 * A link handed to an extractor: its url, the cookie header that requests to its site carry,
 * where the request came from (type), and what extractors learn on the way (webId, params).
 */
class UrlItem(var url: String, var cookie: String = "", val type: Int = 0) {
    var webId: String? = null
    val params = HashMap<String, String>()
}
