/*
 * Handles taps on the browser toolbar, with one listener instance per control and a kind integer
 * that picks the action. The actions open the help intro, extract the pending video URL, toggle
 * the home screen, show the options menu, move through WebView history, or act on the URL box's
 * trailing icon. Every branch works through the owning WebBrowserFragment's binding and fields.
 * Every branch except the trailing-icon one logs a named analytics event after it acts. The
 * options popup is built once and cached in the fragment's toolbarBinding field, so later taps
 * reuse that same menu.
 */
package app.browser

import android.content.Context
import android.content.Intent
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.PopupMenu
import androidx.core.view.MenuCompat
import com.facebook.appevents.AppEventsCommon as j_2
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro.HelpIntroActivity
import app.prefs.AppPreferences

/**
 * kind is fixed at construction; values 0 to 5 select specific buttons, and any other value falls
 * to the trailing-icon branch.
 */
class BrowserToolbarClickListener(val browser: WebBrowserFragment, val kind:Int): View.OnClickListener {
    override fun onClick(v: View?) {
        when (kind) {
            0 -> {
                // The selected site's name is passed as the intro type, and show_skip is set to
                // true.
                browser.startActivity(Intent(browser.activity, HelpIntroActivity::class.java).apply {
                    putExtra("type", AppConfig.selectedSite.name)
                    putExtra("show_skip", true)
                })
                j_2.b.firebaseAnalytics.logEvent("browserClickHowTo", null)
            }
            1 -> {
                browser.extractUrl(browser.pendingVideoUrl, true)
            }
            2 -> {
                browser.apply{
                    // Flips home visibility: a visible home container is hidden, while an
                    // invisible or gone one is shown.
                    if (binding.homeContainer.visibility == View.VISIBLE) {
                        setHomeVisible(false)
                    } else {
                        setHomeVisible(true)
                    }
                    requireActivity().apply {
                        try {
                            val inputMethodManager =
                                getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                            // Hides the keyboard after the toggle. When nothing has focus, a
                            // throwaway View supplies the token. Any exception is printed and
                            // ignored, so the event below is still logged.
                            if (inputMethodManager.isActive) {
                                inputMethodManager.hideSoftInputFromWindow(
                                    (currentFocus ?: View(this)).windowToken,
                                    0
                                )
                            }
                        } catch (e: java.lang.Exception) {
                            e.printStackTrace()
                        }
                    }
                }
                j_2.b.firebaseAnalytics.logEvent("browserClickHome", null)
            }
            3 -> {
                browser.apply{
                    // The popup is created only on the first tap and anchored to the payload
                    // content view. Checked states come from preferences at that moment, and this
                    // block does not refresh them on later taps.
                    if (toolbarBinding == null) {
                        toolbarBinding = PopupMenu(requireActivity(), binding.payload.content)
                        toolbarBinding!!.menuInflater.inflate(R.menu.webbrowser_menu, toolbarBinding!!.menu)

                        MenuCompat.setGroupDividerEnabled(toolbarBinding!!.menu, true)
                        // Defaults for unset keys: desktop mode off, ad blocking on, private mode
                        // off. If findItem returns null, the safe call skips that item.
                        toolbarBinding!!.menu
                            .findItem(R.id.navigation_desktop_mode)
                            ?.isChecked =
                            AppPreferences.prefs.getBoolean("is_browser_desktop_mode_enabled", false)
                        toolbarBinding!!.menu
                            .findItem(R.id.navigation_block_ads)
                            ?.isChecked =
                            AppPreferences.prefs.getBoolean("browser_block_ads", true)
                        toolbarBinding!!.menu
                            .findItem(R.id.navigation_private_mode)
                            ?.isChecked =
                            AppPreferences.prefs.getBoolean("browser_private_mode", false)
                        // Item taps go to BrowserMenuItemClickListener with the same fragment.
                        toolbarBinding!!.setOnMenuItemClickListener(
                            BrowserMenuItemClickListener(browser))
                    }
                    toolbarBinding?.show()
                }
                j_2.b.firebaseAnalytics.logEvent("browserClickShowPopupMenu", null)
            }
            4 -> {
                browser.apply {
                    val wv = binding.webView
                    // Moves back only when the WebView has history in that direction, so a tap at
                    // the oldest page does nothing but still logs the event.
                    if (wv.canGoBack()) {
                        wv.goBack()
                    }
                }
                j_2.b.firebaseAnalytics.logEvent("browserClickGoBack", null)
            }
            5 -> {
                browser.apply {
                    val wv = binding.webView
                    // The same rule applies forward: at the newest page the tap only logs the
                    // event.
                    if (wv.canGoForward()) {
                        wv.goForward()
                    }
                }
                j_2.b.firebaseAnalytics.logEvent("browserClickGoForward", null)
            }
            else -> {
                browser.apply{
                    // The icon's tag holds a drawable id. The clear-circle icon empties the URL
                    // text, the clear icon stops loading, and any other tag, including null,
                    // reloads the page.
                    val resId = v?.tag
                    if (resId == R.drawable.ic_clear_circle) {
                        binding.payload.uRL.setText("")
                    } else if (resId == R.drawable.ic_clear) {
                        binding.webView.stopLoading()
                    } else {
                        binding.webView.reload()
                    }
                }

            }
        }

    }
}
