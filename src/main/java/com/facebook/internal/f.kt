package com.facebook.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.download.utils.ViewUtils

/**
 * The app's small helpers (not Facebook SDK code) under the names its callers use: f.O.d clipboard
 * text, f.O.i "is a web address", f.O.n share a text, f.a make an address absolute.
 */
class f {
    companion object O {
        /** The clipboard's text, "" when it holds none. */
        fun d(activity: Activity): String = ViewUtils.getClipboardText(activity) ?: ""

        /** Whether the text is an http(s) address. */
        fun i(text: String?): Boolean = ViewUtils.isValidUrl(text)

        /** Opens the share sheet for the text. */
        fun n(activity: Activity, text: String?, title: String) {
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))
        }

        /**
         * Makes an address absolute: "//host/x" gets the scheme ("https" unless given), "/x" gets
         * the scheme and host when a host is given, and a bare "host/x" gets "https://".
         */
        @JvmStatic
        fun a(url: String, scheme: String? = null, host: String? = null): String {
            val s = url.trim()
            val sc = scheme ?: "https"
            return when {
                s.isEmpty() -> s
                s.startsWith("//") -> "$sc:$s"
                s.startsWith("/") && host != null -> "$sc://$host$s"
                Uri.parse(s).scheme.isNullOrEmpty() && !s.startsWith("/") -> "$sc://$s"
                else -> s
            }
        }

        /** The compiled default-argument form that Java callers use. */
        @JvmStatic
        fun a(url: String, scheme: String?, host: String?, @Suppress("UNUSED_PARAMETER") mask: Int): String = a(url, scheme, host)
    }
}

/** App and share helpers under their descriptive names. */
object AppUtils {
    fun shareText(activity: Activity, text: String?, title: String) = f.n(activity, text, title)

    fun isAppInstalled(context: Context, packageName: String): Boolean =
        try { context.packageManager.getPackageInfo(packageName, 0); true } catch (e: Exception) { false }

    fun openAppInStore(activity: Activity, packageName: String) = ViewUtils.openAppInStore(activity, packageName)

    fun launchApp(context: Context, packageName: String) {
        context.packageManager.getLaunchIntentForPackage(packageName)?.let {
            context.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
    }
}

/** URL helpers under their descriptive names. */
object CommonUtils {
    fun cleanupUrl(url: String): String = f.a(url)
}
