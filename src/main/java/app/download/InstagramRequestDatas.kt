/*
 * Holds seven mutable request strings: a full cookie text, a CSRF token and five separate cookie
 * values, all empty by default. equals and hashCode compare every field, and toString prints each
 * value in full.
 */
package app.download

/**
 * Each field is assigned separately, so nothing keeps the full cookie text consistent with the
 * individual cookie values.
 */
class InstagramRequestDatas(
    var cookie: String = "",
    var csrfToken: String = "",
    var cookieDsUserId: String = "",
    var cookieMcd: String = "",
    var cookieMid: String = "",
    var cookieSessionId: String = "",
    var cookieUrlGen: String = ""
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is InstagramRequestDatas) return false

        if (cookie != other.cookie) return false
        if (csrfToken != other.csrfToken) return false
        if (cookieDsUserId != other.cookieDsUserId) return false
        if (cookieMcd != other.cookieMcd) return false
        if (cookieMid != other.cookieMid) return false
        if (cookieSessionId != other.cookieSessionId) return false
        if (cookieUrlGen != other.cookieUrlGen) return false

        return true
    }

    override fun hashCode(): Int {
        var result = cookie.hashCode()
        result = 31 * result + csrfToken.hashCode()
        result = 31 * result + cookieDsUserId.hashCode()
        result = 31 * result + cookieMcd.hashCode()
        result = 31 * result + cookieMid.hashCode()
        result = 31 * result + cookieSessionId.hashCode()
        result = 31 * result + cookieUrlGen.hashCode()
        return result
    }

    override fun toString(): String {
        return "InstagramRequestDatas(cookie=$cookie, csrfToken=$csrfToken, cookieDsUserId=$cookieDsUserId, cookieMcd=$cookieMcd, cookieMid=$cookieMid, cookieSessionId=$cookieSessionId, cookieUrlGen=$cookieUrlGen)"
    }
}
