package app.prefs

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager

/** The app's settings store; the start of the app opens it. */
object AppPreferences {
    lateinit var prefs: SharedPreferences

    @JvmStatic
    fun init(context: Context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context)
    }

    /** The cookie of the Twitter login (LoginTwitterActivity saves it); Twitter extractions send it. */
    @JvmStatic
    fun getTwitterCookie(): String? = prefs.getString("twitter_cookie", null)

    @JvmStatic
    fun setTwitterCookie(cookie: String) {
        prefs.edit().putString("twitter_cookie", cookie).apply()
    }

    /** The session cookie of the Instagram account logged in (key per "insta_account_username"). */
    @JvmStatic
    fun getInstaCookie(): String? = prefs.getString("insta_account_username", null)?.let { prefs.getString("insta_account_cookie_$it", "") }

    @JvmStatic
    fun setInstaCookie(cookie: String) {
        prefs.getString("insta_account_username", null)?.let { prefs.edit().putString("insta_account_cookie_$it", cookie).apply() }
    }

    /** The same for the Facebook account ("facebook_account_username"). */
    @JvmStatic
    fun getFacebookCookie(): String? = prefs.getString("facebook_account_username", null)?.let { prefs.getString("facebook_account_cookie_$it", "") }

    @JvmStatic
    fun setFacebookCookie(cookie: String) {
        prefs.getString("facebook_account_username", null)?.let { prefs.edit().putString("facebook_account_cookie_$it", cookie).apply() }
    }
}
