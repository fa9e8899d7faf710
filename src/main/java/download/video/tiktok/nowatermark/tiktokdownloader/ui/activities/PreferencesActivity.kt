/*
 * Builds a settings screen: the activity applies a stored language to its context, hosts a
 * preference fragment and shows the outcome of premium purchases. The activity sets its
 * onPurchaseResult as PremiumManager's callback in onCreate and clears it in onDestroy. Purchases
 * started from the buy button or from the fragment's premium entry therefore report to the screen
 * that is alive. SettingsFragment loads the preference XML, attaches itself as click or change
 * listener and hides entries according to AppConfig, PremiumManager and stored account names.
 * Clicks are dispatched by key to dialogs, intents, EventBus posts, cookie resets or background
 * purchase checks, and every branch but feedback also logs an analytics event.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.ListPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.appintro.HelpIntroActivity
import app.handlers.ClearCookiesClickListener
import app.handlers.ClearHistoryClickListener
import app.handlers.NoOpClickListener
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityPreferencesBinding
import java.util.Locale
import kotlinx.coroutines.launch
import app.download.SourceSite
import app.download.CacheClearedEvent
import app.download.utils.DownloadUtils
import app.config.AppConfig
import app.prefs.AppPreferences
import app.premium.PremiumManager
import app.util.AppRateManager
import app.logging.ErrorLogger

/**
 * Keys must match those in the preference XML, because findPreference looks entries up by these
 * strings; a key missing there yields null, and the matching block below is skipped without error.
 * LANGUAGE_KEY is also read straight from AppPreferences.prefs when the context is attached.
 */
private const val LANGUAGE_KEY = "language"
private const val FEEDBACK_KEY = "feedback"
private const val PRIVACY_POLICY_KEY = "privacy_policy"
private const val FOLLOW_ON_INSTAGRAM_KEY = "follow_on_instagram"
private const val SHARE_APP_KEY = "share_app"
private const val PREMIUM_KEY = "premium"
private const val WATCH_HELP_VIDEO_KEY = "watch_help_video"
private const val RESTORE_PURCHASES_KEY = "restore_purchases"
private const val RATE_APP_KEY = "rate_app"
private const val LOGOUT_WEBSITE_ACCOUNT_KEY = "logout_website_account"
private const val HOW_TO_USE_KEY = "how_to_use"
private const val FAMILY_APPS_KEY = "family_apps"
private const val BROWSER_CLEAR_CACHE_KEY = "browser_clear_cache"
private const val BROWSER_CLEAR_COOKIES_KEY = "browser_clear_cookies"
private const val BROWSER_CLEAR_HISTORY_KEY = "browser_clear_history"
private const val DISCLAIMER_KEY = "disclaimer"
private const val VERSION_KEY = "app_version"
/**
 * These two keys get no listener here; they are only hidden when the selected site is
 * SourceSite.TIKTOK.
 */
private const val BROWSER_SEARCH_ENGINE = "browser_search_engine"
private const val BROWSER_BLOCK_ADS = "browser_block_ads"

class PreferencesActivity : AppCompatActivity() {

    private lateinit var binding: ActivityPreferencesBinding

    /**
     * Runs before onCreate, so the locale chosen here governs every string the screen loads. With
     * no stored language the base context passes through untouched; with one, for example a stored
     * code of "es", the default locale and the base configuration are both set to that language
     * before the context is attached.
     */
    override fun attachBaseContext(base: Context?) {
        val prefs = AppPreferences.prefs
        val languageCode: String? = prefs.getString(LANGUAGE_KEY, null)
        if (languageCode != null) {
            val locale = Locale(languageCode)
            var context = base
            val configuration = context!!.resources.configuration
            // From API 24 a new context is derived from the changed configuration; older versions
            // push the configuration into the existing resources in place instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                Locale.setDefault(locale)
                configuration.setLocale(locale)
                context = context.createConfigurationContext(configuration)
            } else {
                Locale.setDefault(locale)
                configuration.setLocale(locale)
                context.resources.updateConfiguration(configuration, context.resources.displayMetrics)
            }
            super.attachBaseContext(context)
        } else {
            super.attachBaseContext(base)
        }
    }

    /**
     * Starts from the generic error text and narrows it by response code. Code 0 with a non-null
     * list becomes a success, code 7 keeps the error title but uses the already-owned message, and
     * code 1 shows nothing. Any other code, or code 0 with a null list, shows the generic error.
     */
    private fun onPurchaseResult(billingResult: com.android.billingclient.api.BillingResult, purchased: List<*>?) {
        var responseCode = billingResult.responseCode

        var title = getString(R.string.buy_premium_error_title)
        var message = getString(R.string.buy_premium_error_message)

        var success = false
        var showPurchaseResult = true

        // Billing response codes: 0 = OK, 7 = ITEM_ALREADY_OWNED, 1 = USER_CANCELED
        if (responseCode == 0 && purchased != null) {
            success = true
            title = getString(R.string.buy_premium_success_title)
            message = getString(R.string.buy_premium_success_message)
        } else if (responseCode == 7) {
            title = getString(R.string.buy_premium_error_title)
            message = getString(R.string.buy_premium_error_already_owned_message)
        } else if (responseCode == 1) {
            showPurchaseResult = false
        }

        if (showPurchaseResult) {
            // Posted through runOnUiThread so the dialog is built on the main thread whichever
            // thread invokes this callback.
            runOnUiThread {
                AlertDialog.Builder(this@PreferencesActivity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(getString(R.string.ok)) { _, _ ->
                            if (success) {
                                // Rebuilding the activity reruns onCreatePreferences, whose
                                // visibility rules consult PremiumManager.isPremium().
                                recreate()
                            }
                        }
                        .show()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Inflated without a parent and then bound, so the binding owns the root view that
        // setContentView receives.
        val rootView = layoutInflater.inflate(R.layout.activity_preferences, null, false)
        binding = ActivityPreferencesBinding.bind(rootView)

        setContentView(binding.root)

        setSupportActionBar(binding.toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)

        // replace, not add, so a fragment restored after a configuration change is swapped for a
        // fresh instance rather than stacked under it.
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.settings, SettingsFragment())
                .commit()

        // Set before the buy button is wired, so a purchase started from this screen or from its
        // fragment reports to this instance.
        PremiumManager.onPurchaseResult = this::onPurchaseResult

        binding.buttonBuyPremium.setOnClickListener {
            PremiumManager.buy(this@PreferencesActivity)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A closed screen takes no later purchase answer; another screen's handler stays.
        if (PremiumManager.onPurchaseResult == this::onPurchaseResult) {
            PremiumManager.onPurchaseResult = null
        }
    }


    /**
     * Serves as both the change listener, used only for the language list, and the click listener
     * for every other wired entry. Visibility is decided once, in onCreatePreferences, and is only
     * refreshed when the activity is recreated.
     */
    class SettingsFragment : PreferenceFragmentCompat(), Preference.OnPreferenceChangeListener,
            Preference.OnPreferenceClickListener {

        /**
         * Restore-purchase checks run on this IO scope, off the main thread.
         */
        private val scope = kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO)

        /**
         * Each entry is fetched, null-checked, given a listener and possibly hidden. Later blocks
         * can hide an entry that an earlier one left visible, so the order of the blocks matters.
         */
        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            // Load the Preferences from the XML file
            setPreferencesFromResource(R.xml.main_preferences, rootKey)

            val preferenceList = findPreference<ListPreference>(LANGUAGE_KEY)
            if (preferenceList != null) {
                preferenceList.onPreferenceChangeListener = this
            }

            var preference = findPreference<Preference>(FEEDBACK_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
                // The feedback entry is shown only when a support email is configured.
                if (AppConfig.supportEmail.isEmpty()) {
                    preference.isVisible = false
                }
            }

            preference = findPreference<Preference>(PRIVACY_POLICY_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference(FOLLOW_ON_INSTAGRAM_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference(SHARE_APP_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this

                val source = AppConfig.selectedSite
                // SHARE_APP is hidden for SourceSite.TWITTER on versions below API 24.
                if (source == SourceSite.TWITTER.source && Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    preference.isVisible = false
                }
            }
            if (preference != null) {
                preference.isVisible = false
            }

            preference = findPreference(PREMIUM_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference(WATCH_HELP_VIDEO_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
                // A null or empty help URL hides the entry, so the click branch never opens an
                // empty link.
                val watchHelpVideoLink = AppConfig.helpVideoUrl
                if (watchHelpVideoLink.isNullOrEmpty()) {
                    preference.isVisible = false
                }
            }

            preference = findPreference(RESTORE_PURCHASES_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference(RATE_APP_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this

                // Shown only after the first launch: a launchCount of 1 hides the entry, 2 shows
                // it.
                preference.isVisible = AppConfig.launchCount > 1
            }

            // When in-app purchases are inactive the premium entry is hidden in both cases.
            // Restore purchases is hidden as well unless the user is already premium.
            if (!AppConfig.IS_INAPP_ACTIVE) {
                if (PremiumManager.isPremium()) {
                    preference = findPreference(PREMIUM_KEY)
                    preference?.isVisible = false
                } else {
                    preference = findPreference(PREMIUM_KEY)
                    preference?.isVisible = false

                    preference = findPreference(RESTORE_PURCHASES_KEY)
                    preference?.isVisible = false
                }
            }

            preference = findPreference(LOGOUT_WEBSITE_ACCOUNT_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this

                // The logout entry stays visible only while at least one of the two stored account
                // names is non-empty.
                val instaUserName = AppPreferences.prefs.getString("insta_account_username", null)
                val facebookUserName = AppPreferences.prefs.getString("facebook_account_username", null)
                if (instaUserName.isNullOrEmpty() && facebookUserName.isNullOrEmpty()) {
                    preference.isVisible = false
                }
            }

            // Here preference still holds the logout entry, so SourceSite.ALL_DOWNLOADER hides it
            // whatever the stored names are.
            val source = AppConfig.selectedSite
            if (source == SourceSite.ALL_DOWNLOADER.source) {
                if (preference != null) {
                    preference.isVisible = false
                }
            }

            preference = findPreference(HOW_TO_USE_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference<Preference>(FAMILY_APPS_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this

                if (!AppConfig.SHOW_FAMILY_APPS_IN_PREFERENCES) {
                    preference.isVisible = false
                }
            }
            preference = findPreference<Preference>(BROWSER_CLEAR_CACHE_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }
            preference = findPreference<Preference>(BROWSER_CLEAR_COOKIES_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }
            preference = findPreference<Preference>(BROWSER_CLEAR_HISTORY_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference<Preference>(DISCLAIMER_KEY)
            if (preference != null) {
                preference.onPreferenceClickListener = this
            }

            preference = findPreference<Preference>(VERSION_KEY)
            if (preference != null) {
                val version = "${getString(R.string.version)}: 1.103"
                // TextUtils.equals tolerates a null summary; the summary is written only when it
                // differs.
                if (!TextUtils.equals(version, preference.summary)) {
                    preference.setSummary(version)
                }
            }

            // For SourceSite.TIKTOK the browser history, search-engine, ad-blocking and logout
            // entries are hidden, overriding the listeners and visibility set above.
            val source2 = AppConfig.selectedSite
            if (source2 == SourceSite.TIKTOK.source) {
                findPreference<Preference>(BROWSER_CLEAR_HISTORY_KEY)?.isVisible = false
                findPreference<Preference>(BROWSER_SEARCH_ENGINE)?.isVisible = false
                findPreference<Preference>(BROWSER_BLOCK_ADS)?.isVisible = false

                findPreference<Preference>(LOGOUT_WEBSITE_ACCOUNT_KEY)?.isVisible = false
            }
        }

        /**
         * Only the language key triggers side effects, yet true is returned for every key, so each
         * change is accepted and stored.
         */
        override fun onPreferenceChange(preference: Preference, newValue: Any?): Boolean {
            if (preference.key == LANGUAGE_KEY) {
                AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("changed_language", null)
                Toast.makeText(
                        context,
                        getString(R.string.message_after_change_language),
                        Toast.LENGTH_LONG
                ).show()
                // The recreate runs attachBaseContext again, which reads the language key and
                // applies the chosen locale to the rebuilt screen.
                activity?.recreate()
            }
            return true
        }


        /**
         * Dispatches on the preference key. Every branch returns true, as does the fall-through
         * for unknown keys, so each click is reported as handled.
         */
        override fun onPreferenceClick(preference: Preference): Boolean {
            when (preference.key) {
                FEEDBACK_KEY -> {
                    try {
                        // Failures while showing the feedback dialog are logged rather than
                        // thrown.
                        DownloadUtils.showFeedbackDialog(requireActivity())
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                    return true
                }
                SHARE_APP_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsShareApp", null)
                    // The share text is a store link built from this app's package name. It is
                    // sent through a chooser only when the activity and its application context
                    // are present.
                    activity?.applicationContext?.let {
                        startActivity(Intent.createChooser(
                                Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                                "http://play.google.com/store/apps/details?id=" + requireActivity().packageName),
                                getString(R.string.share_app)
                        ))
                    }
                    return true
                }
                RATE_APP_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsRateApp", null)
                    try {
                        activity?.let {
                            AppRateManager.rateApp(it)
                        }
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                    return true
                }
                PREMIUM_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsPremium", null)
                    // The outcome arrives later through PremiumManager.onPurchaseResult, which the
                    // hosting activity set in onCreate.
                    PremiumManager.buy(requireActivity())
                    return true
                }
                RESTORE_PURCHASES_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsRestorePurchases", null)
                    Toast.makeText(
                            activity,
                            getString(R.string.restore_purchases_is_started),
                            Toast.LENGTH_LONG
                    ).show()
                    // The toast appears at once; the verification itself runs on the IO scope, and
                    // nothing in this branch waits for it.
                    scope.launch {
                        PremiumManager.verifyLatestPurchase()
                    }
                    return true
                }
                WATCH_HELP_VIDEO_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsWatchHelpVideo", null)
                    val watchHelpVideoUrl = AppConfig.helpVideoUrl
                    val context = requireActivity().applicationContext
                    val intent = Intent(Intent.ACTION_VIEW)
                    // The activity is started from the application context, which Android only
                    // allows with FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.data = Uri.parse(watchHelpVideoUrl)
                    context.startActivity(intent)
                    return true
                }
                LOGOUT_WEBSITE_ACCOUNT_KEY -> {
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsLogoutWebsite", null)
                    try {
                        // The stored cookie is reset to an empty string only when it is non-empty.
                        // The second cookie is reset whenever it is non-null, even if it is
                        // already empty.
                        val instaCookie = AppPreferences.getInstaCookie()
                        if (!instaCookie.isNullOrEmpty()) {
                            AppPreferences.setInstaCookie("")
                        }
                        val facebookCookie = AppPreferences.getFacebookCookie()
                        if (facebookCookie != null) {
                            AppPreferences.setFacebookCookie("")
                        }
                    } catch (e: Exception) {
                        ErrorLogger.log(e)
                    }
                    // The success toast is shown even when the reset above threw and was only
                    // logged.
                    val message = getString(R.string.deleted_successfully)
                    Toast.makeText(activity, message, Toast.LENGTH_SHORT).show()
                    return true
                }
                HOW_TO_USE_KEY -> {
                    val intent = Intent(activity, HelpIntroActivity::class.java)
                    // The help screen receives the selected site's name under the "type" extra.
                    intent.putExtra("type", AppConfig.selectedSite.name)
                    startActivity(intent)
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickSettingsHowToUse", null)
                    return true
                }
                FAMILY_APPS_KEY -> {
                    startActivity(Intent(activity, FamilyAppsActivity::class.java))
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPreferencesFamilyApps", null)
                    return true
                }
                BROWSER_CLEAR_CACHE_KEY -> {
                    // Posts to the default EventBus, so clearing depends on subscribers registered
                    // elsewhere; the toast below is shown without waiting for them.
                    org.greenrobot.eventbus.EventBus.getDefault().post(CacheClearedEvent())
                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefBrowserClearCache", null)
                    val msg = getString(R.string.cache_cleared)
                    Toast.makeText(activity?.applicationContext, msg, Toast.LENGTH_SHORT).show()
                    return true
                }
                BROWSER_CLEAR_COOKIES_KEY -> {
                    // The cast succeeds only while the fragment is attached to an
                    // AppCompatActivity host.
                    val activity = this.activity as AppCompatActivity
                    val title = getString(R.string.clear_cookies)
                    val content = getString(R.string.would_you_like_to_clear_all_browser_cookies)

                    val context = activity.applicationContext
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(title)
                    builder.setMessage(content)

                    // One listener serves both buttons and receives this fragment, so it can tell
                    // yes from no by the button it is given.
                    val listener = ClearCookiesClickListener(this)

                    builder
                            .setPositiveButton(context.getString(R.string.yes), listener)
                            .setNegativeButton(context.getString(R.string.no), listener)

                    builder.show()

                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefBrowserClearCookies", null)
                    return true
                }
                BROWSER_CLEAR_HISTORY_KEY -> {
                    val activity = this.activity as AppCompatActivity
                    val title = getString(R.string.clear_history)
                    val content = getString(R.string.would_you_like_to_clear_all_browser_history)

                    val context = activity.applicationContext
                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(title)
                    builder.setMessage(content)

                    // The same pattern as the cookie dialog: a single listener handles both
                    // buttons and receives this fragment.
                    val listener = ClearHistoryClickListener(this)

                    builder
                            .setPositiveButton(context.getString(R.string.yes), listener)
                            .setNegativeButton(context.getString(R.string.no), listener)

                    builder.show()

                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefBrowserClearHistory", null)
                    return true
                }
                DISCLAIMER_KEY -> {
                    val disclaimerTitle = getString(R.string.disclaimer)
                    var disclaimerDescription = getString(R.string.disclaimer_description)
                    // The generic description is replaced for SourceSite.INSTAGRAM, TWITTER,
                    // PINTEREST and TIKTOK; any other site keeps the generic text.
                    val source = AppConfig.selectedSite
                    if (source == SourceSite.INSTAGRAM.source) {
                        disclaimerDescription = getString(R.string.disclaimer_description_insta)
                    } else if (source == SourceSite.TWITTER.source) {
                        disclaimerDescription = getString(R.string.disclaimer_description_twitter)
                    } else if (source == SourceSite.PINTEREST.source) {
                        disclaimerDescription = getString(R.string.disclaimer_description_pinterest)
                    } else if (source == SourceSite.TIKTOK.source) {
                        disclaimerDescription = getString(R.string.disclaimer_description_tiktok)
                    }

                    val activity = requireActivity()
                    val context = activity.applicationContext

                    val builder = AlertDialog.Builder(activity)
                    builder.setTitle(disclaimerTitle)
                    builder.setMessage(disclaimerDescription)

                    // The listener does nothing, so OK just closes the dialog, which an
                    // AlertDialog button does on its own.
                    val listener = NoOpClickListener()

                    builder
                            .setPositiveButton(context.getString(R.string.ok), listener)

                    builder.show()

                    AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickPrefDisclaimer", null)
                    return true
                }
            }
            return true
        }
    }
}
