package app.download.utils

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.util.Patterns
import android.webkit.URLUtil
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import download.video.tiktok.nowatermark.tiktokdownloader.R

object ViewUtils {

    /**
     * Focus is requested at once. Showing the keyboard is posted only once the window has focus and the
     * view still holds it.
     */
    fun requestFocusWhenReady(view: View) {
        view.requestFocus()
        if (view.hasWindowFocus()) {
            if (view.isFocused) {
                view.post { (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0) }
            }
        } else {
            // Wait until the window gains focus, then post once and unregister
            view.viewTreeObserver.addOnWindowFocusChangeListener(object :
                ViewTreeObserver.OnWindowFocusChangeListener {
                override fun onWindowFocusChanged(hasFocus: Boolean) {
                    if (hasFocus) {
                        if (view.isFocused) {
                            view.post { (view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).showSoftInput(view, 0) }
                        }
                        // The listener is removed on the first focus gain, so it posts at most
                        // once. Focus-loss events leave it registered.
                        view.viewTreeObserver.removeOnWindowFocusChangeListener(this)
                    }
                }
            })
        }
    }

    @JvmStatic
    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun inflateNativeAdView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_native_ad, parent, false)
    }

    /** The clipboard's first text, or null when it holds none. */
    fun getClipboardText(activity: Activity): String? {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip ?: return null
        if (clip.itemCount < 1) return null
        return clip.getItemAt(0).coerceToText(activity)?.toString()?.trim()
    }

    fun copyToClipboard(activity: Activity, text: String) {
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(text, text))
    }

    /** An http(s) link with a host. */
    fun isValidUrl(url: String?): Boolean =
        url != null && URLUtil.isNetworkUrl(url) && Patterns.WEB_URL.matcher(url).matches()

    fun isNetworkAvailable(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    fun openInBrowser(url: String, activity: Activity) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            showToast(activity.getString(R.string.no_apps_can_perform_this_action), Toast.LENGTH_SHORT, activity)
        }
    }

    /** The app's page in the store app, or on the store's web site when no store app is there. */
    fun openAppInStore(activity: Activity, packageName: String) {
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            openInBrowser("https://play.google.com/store/apps/details?id=$packageName", activity)
        }
    }

    /** length is Toast.LENGTH_SHORT (0) or Toast.LENGTH_LONG (1); no context, no toast. */
    fun showToast(text: String, length: Int, context: Context?) {
        if (context == null) return
        Toast.makeText(context, text, length).show()
    }

    fun showMessageDialog(activity: Activity, title: String, message: String) {
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(android.R.string.ok, null).show()
    }

    /** True once the storage permission was denied for good, so only the settings can grant it. */
    fun shouldShowPermissionSettings(activity: Activity): Boolean =
        !ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)


}
