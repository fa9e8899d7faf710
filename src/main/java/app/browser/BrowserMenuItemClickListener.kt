/*
 * Handles taps on the browser's popup menu by matching the item id and acting on the shared
 * WebBrowserFragment: its currentUrl, web view (binding.footerView), clipboardWatchEnabled flag,
 * privateMode, bookmark DAO, coroutine scope and activity result launcher. Each recognised item
 * does its work, logs a Firebase event and returns true to mark the click consumed. A null item or
 * unknown id returns false. The remove-ads item installs a purchase callback on PremiumManager
 * before starting the purchase, and that callback shows the result dialog.
 */
package app.browser

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.PopupMenu
import app.premium.PremiumManager
import com.facebook.appevents.AppEventsCommon
import com.facebook.internal.AppUtils
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.PreferencesActivity
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.webbrowser.WebBrowserBookmarkAndHistoryActivity
import download.video.tiktok.nowatermark.tiktokdownloader.data.BookmarkItem
import com.android.billingclient.api.BillingResult
import app.prefs.AppPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.logging.ErrorLogger
import java.net.URL
import java.util.Date

class BrowserMenuItemClickListener(
    private val browserFragment: WebBrowserFragment
) : PopupMenu.OnMenuItemClickListener {
    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item cannot be matched, so the click is reported as not consumed.
        if (item == null) {
            return false
        }
        if (item.getItemId() == R.id.navigation_refresh) {
            // Refresh loads currentUrl again rather than calling reload(), and the home view is
            // hidden so the page is shown.
            browserFragment.binding.footerView.loadUrl(browserFragment.currentUrl)
            browserFragment.setHomeVisible(false)
            return true
        } else if (item.getItemId() == R.id.navigation_copy_link) {
            // The watch flag is false while the clip is set and is turned back on 1000 ms later on
            // the main looper, so anything gated on it skips this copy of the URL.
            browserFragment.clipboardWatchEnabled = false
            val clipboard =
                browserFragment.requireActivity()
                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val clip = ClipData.newPlainText("simpletext", browserFragment.currentUrl)
            clipboard.setPrimaryClip(clip)
            val message = browserFragment.getString(R.string.copied)
            Toast.makeText(browserFragment.activity?.applicationContext, message, Toast.LENGTH_SHORT)
                .show()
            Handler(Looper.getMainLooper()).postDelayed({ browserFragment.clipboardWatchEnabled = true }, 1000)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuItemCopyText", null)
            return true
        } else if (item.getItemId() == R.id.navigation_settings) {
            val intent: Intent = Intent(
                browserFragment.requireActivity(),
                PreferencesActivity::class.java
            )
            browserFragment.startActivity(intent)
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuSettings", null)
            return true
        } else if (item.getItemId() == R.id.navigation_add_bookmark) {
            try {
                // Starts as the success text; it is swapped for the already-exists text inside the
                // coroutine, so the captured var must stay mutable.
                var message = browserFragment.getString(R.string.added_succesfully)
                // The try only wraps building the message and launching the coroutine; exceptions
                // thrown inside the coroutine body go to the scope rather than this catch.
                browserFragment.coroutineScope.launch {
                    // A bookmark is added only when no row has the same URL, so tapping twice
                    // gives one bookmark and an already-exists toast.
                    val exists =
                        browserFragment.browserBookmarkDao.findByUrl(browserFragment.currentUrl) != null
                    if (!exists) {
                        val url = URL(browserFragment.currentUrl)
                        val bookmark =
                            BookmarkItem(
                                0,
                                browserFragment.downloadResult.title,
                                browserFragment.currentUrl,
                                url.protocol + "://" + url.host + "/favicon.ico",
                                0,
                                Date()
                            )
                        browserFragment.browserBookmarkDao.insert(bookmark)
                    }
                    // The toast is built on Dispatchers.Main after the DAO calls finish, so it
                    // reports the real outcome.
                    withContext(Dispatchers.Main) {
                        if (exists) {
                            message = browserFragment.getString(R.string.already_exists)
                        }
                        Toast.makeText(
                            browserFragment.activity?.applicationContext, message,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            } catch (e: Exception) {
                ErrorLogger.d(e)
            }
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuAddBookmark", null)
            return true
        } else if (item.getItemId() == R.id.navigation_bookmark) {
            // With no launcher nothing opens, yet the event is still logged and the click still
            // counts as handled.
            if (browserFragment.activityResultLauncher != null) {
                // The cast needs the host activity to be MainActivity; any other host throws
                // ClassCastException.
                val intent: Intent = Intent(
                    (browserFragment.activity as MainActivity),
                    WebBrowserBookmarkAndHistoryActivity::class.java
                )
                browserFragment.activityResultLauncher!!.launch(intent)
            }
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuBookmark", null)
            return true
        } else if (item.getItemId() == R.id.navigation_history) {
            if (browserFragment.activityResultLauncher != null) {
                val intent: Intent = Intent(
                    (browserFragment.activity as MainActivity),
                    WebBrowserBookmarkAndHistoryActivity::class.java
                )
                // This extra is the only difference from the bookmark branch, which starts the
                // same activity with no extra.
                intent.putExtra("tab", "history")
                browserFragment.activityResultLauncher!!.launch(intent)
            }

            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuHistory", null)
            return true
        } else if (item.getItemId() == R.id.navigation_desktop_mode) {
            // The new state is the opposite of the current check mark, e.g. unchecked gives isOn =
            // true and the event name clickBrowserDesktopModeEnable.
            val isOn: Boolean = (!item.isChecked())
            item.setChecked(isOn)
            AppPreferences.prefs.edit().putBoolean("is_browser_desktop_mode_enabled", isOn).apply()
            // The user agent is applied before reload() so the reloaded page is requested with the
            // new mode.
            browserFragment.applyUserAgentMode(isOn)
            browserFragment.binding.footerView.reload()
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                "clickBrowserDesktopMode" + if (isOn) "Enable" else "Disable", null
            )
            return true
        } else if (item.getItemId() == R.id.navigation_block_ads ) {
            val isOn: Boolean = (!item.isChecked())
            item.setChecked(isOn)
            // Only the preference and check mark change here; nothing on the fragment is updated
            // in this branch.
            AppPreferences.prefs.edit().putBoolean("browser_block_ads", isOn).apply()
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                "clickBrowserBlockAds" + if (isOn) "Enable" else "Disable", null
            )
            return true
        } else if (item.getItemId() == R.id.navigation_private_mode ) {
            val isOn: Boolean = (!item.isChecked())
            item.setChecked(isOn)
            // The value is both persisted and copied to the fragment, so the current session
            // follows the toggle immediately.
            AppPreferences.prefs.edit().putBoolean("browser_private_mode", isOn).apply()
            browserFragment.privateMode = isOn
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent(
                "clickBrowserPrivateMode" + if (isOn) "Enable" else "Disable", null
            )
            return true
        } else if (item.getItemId() == R.id.navigation_share) {
            AppUtils.shareText(
                browserFragment.requireActivity(),
                browserFragment.currentUrl,
                browserFragment.getString(R.string.share)
            )
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserMenuShare", null)
            return true
        } else if (item.getItemId() == R.id.navigation_remove_ads) {
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBrowserNavigationRemoveAds", null)
            // Assigned before launchPurchase so the result reaches this handler; each tap replaces
            // any earlier callback. Success needs code 0 and a non-null purchase list, so code 0
            // with null purchases, or any unlisted code, shows the generic error dialog.
            PremiumManager.onPurchaseResult = { billingResult: BillingResult, purchases: List<*>? ->
                var title = browserFragment.getString(R.string.buy_premium_error_title)
                var message = browserFragment.getString(R.string.buy_premium_error_message)
                var buyPremiumSuccess = false
                var showDialog = true
                // Response codes: 0 = OK, 7 = item already owned, 1 = user canceled
                if (billingResult.responseCode == 0 && purchases != null) {
                    buyPremiumSuccess = true
                    title = browserFragment.getString(R.string.buy_premium_success_title)
                    message = browserFragment.getString(R.string.buy_premium_success_message)
                } else if (billingResult.responseCode == 7) {
                    title = browserFragment.getString(R.string.buy_premium_error_title)
                    message =
                        browserFragment.getString(R.string.buy_premium_error_already_owned_message)
                } else if (billingResult.responseCode == 1) {
                    showDialog = false
                }
                if (showDialog && browserFragment.activity != null) {
                    // The callback's thread is not fixed here, so the dialog is built via
                    // runOnUiThread, and only while the fragment still has an activity.
                    browserFragment.requireActivity().runOnUiThread(
                        Runnable {
                            val alertDialog: AlertDialog = AlertDialog.Builder(
                                browserFragment.requireActivity()
                            ).create()
                            alertDialog.setTitle(title)
                            alertDialog.setMessage(message)
                            alertDialog.setButton(
                                DialogInterface.BUTTON_POSITIVE,
                                browserFragment.requireActivity()
                                    .getString(R.string.dialog_ok)
                            ) { dialog, which ->
                                if (buyPremiumSuccess) {
                                    // On success the current activity is finished and MainActivity
                                    // is started with CLEAR_TOP and SINGLE_TOP, so an existing
                                    // MainActivity instance on the stack is brought forward
                                    // instead of stacking a new copy.
                                    browserFragment.requireActivity().finish()
                                    val intent = Intent(
                                        browserFragment.requireActivity(),
                                        MainActivity::class.java
                                    )
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
                                    browserFragment.startActivity(intent)
                                } else {
                                    dialog.dismiss()
                                }
                            }
                            // Not cancelable, so only the OK button closes it and runs the success
                            // or dismiss path.
                            alertDialog.setCancelable(false)
                            alertDialog.show()
                        }
                    )
                }
            }
            PremiumManager.launchPurchase(browserFragment.requireActivity())
            return true
        } else {
            // Unhandled ids return false so other handlers can process the click.
            return false
        }
    }
}
