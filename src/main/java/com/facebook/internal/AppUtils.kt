package com.facebook.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import app.download.utils.ViewUtils

/** App and share helpers under their descriptive names. */
object AppUtils {
    /** Opens the share sheet for the text. */
    fun shareText(activity: Activity, text: String?, title: String) {
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), title))
    }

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
    /**
     * Makes an address absolute: "//host/x" gets the scheme ("https" unless given), "/x" gets
     * the scheme and host when a host is given, and a bare "host/x" gets "https://".
     */
    @JvmStatic
    @JvmOverloads
    fun cleanupUrl(url: String, scheme: String? = null, host: String? = null): String {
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
}
