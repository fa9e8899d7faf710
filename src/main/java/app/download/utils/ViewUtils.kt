package app.download.utils

import android.content.Context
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

    fun hideKeyboard(context: Context, view: View) {
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(view.windowToken, 0)
    }

    fun inflateNativeAdView(parent: ViewGroup): View {
        return LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_native_ad, parent, false)
    }


}
