/*
 * Runs app startup. onCreate sets up analytics, preferences, the security provider and ads, then
 * checks whether the stored remote settings are stale. If they are fresh it marks configs ready at
 * once; if stale it starts a remote-config fetch, and ConfigFetchListener copies each value into
 * AppConfig, saves it to the default SharedPreferences and then marks configs ready. Alongside
 * this, an IO coroutine re-enqueues unfinished downloads from the database, and two SplashRunnable
 * steps are posted to the main looper: step 0 at once and step 1 after 3000 ms. configsReady is
 * the state the two config paths share.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.SharedPreferences
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.GooglePlayServicesNotAvailableException
import com.google.android.gms.common.GooglePlayServicesRepairableException
import com.google.android.gms.security.ProviderInstaller
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.data.AppDatabase
import kotlinx.coroutines.launch
import app.data.DownloadManager
import app.download.DownloadStatus
import app.handlers.SplashRunnable
import app.data.DownloadEntity
import com.google.firebase.remoteconfig.RemoteConfig
import com.google.firebase.remoteconfig.RemoteConfigSettings
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.json.JSONObject
import java.util.Date
import java.util.concurrent.TimeUnit
import app.logging.ErrorLogger
import app.config.AppConfig
import app.prefs.AppPreferences
import com.facebook.appevents.AppEventsCommon
import com.google.firebase.analytics.FirebaseAnalytics

/**
 * Splash screen whose onCreate starts every startup task. Only the fetch listener and
 * markConfigsReady touch the activity after onCreate.
 */
class SplashActivity : AppCompatActivity() {

    @JvmField var configsReady: Boolean = false

    /**
     * Scope for the database work in onCreate. Blocks launched here run off the main thread on the
     * IO dispatcher.
     */
    private val coroutineScope: CoroutineScope =
        CoroutineScope(Dispatchers.IO)

    /**
     * The order of steps matters. Preferences and AppConfig.initialize run before the expiry
     * check, which reads AppConfig values. The fetch is started before the splash steps are
     * posted, so configsReady may still be false when step 0 runs.
     */
    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The app's start opens its analytics and settings stores.
        AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics = FirebaseAnalytics.getInstance(this)
        // Called before any later step in onCreate that may read stored preferences.
        AppPreferences.init(applicationContext)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        // Asks Google Play Services to update the security provider. Neither failure stops
        // startup. A repairable error shows the system notification for its status code, and a
        // missing Play Services is only logged.
        try {
            ProviderInstaller.installIfNeeded(this)
        } catch (e: GooglePlayServicesRepairableException) {
            GoogleApiAvailability.getInstance()
                .showErrorNotification(this.applicationContext, e.connectionStatusCode)
        } catch (e: GooglePlayServicesNotAvailableException) {
            ErrorLogger.log("Google Play Services not available.")
        }

        supportActionBar?.hide()

        // adManager may be null; both calls are then skipped.
        AppConfig.adManager?.attach(this)
        AppConfig.adManager?.preload(this)

        // Runs before the expiry check below, which reads AppConfig.configRefreshHours and
        // AppConfig.remoteConfigEnabled.
        AppConfig.initialize(this, false)

        // the stored configs expire once the refresh interval has passed since the last read
        val lastConfigsRead = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
            .getLong("last_date_configs_read_from_firebase", 0L)
        // A stored 0 (the key was never written) counts as expired. Otherwise the age is truncated
        // to whole hours. With a 12-hour refresh, a read 13 h ago gives 13 >= 12, so it is
        // expired; 11 h 59 m gives 11, so it is not. A clock set back gives a negative age, which
        // does not count as expired while configRefreshHours is not negative.
        val configsExpired = if (lastConfigsRead > 0L) {
            val lastReadDate = Date(lastConfigsRead)
            val now = Date()
            TimeUnit.HOURS.convert(now.time - lastReadDate.time, TimeUnit.MILLISECONDS) >=
                AppConfig.configRefreshHours
        } else {
            true
        }

        // With remote config off or settings still fresh, there is no fetch and configsReady is
        // set here. This branch logs the same message as the listener's finally block, so both
        // paths leave the same log line.
        if (!AppConfig.remoteConfigEnabled || !configsExpired) {
            ErrorLogger.log("AppConfig.initAppConfigFromFirebase")
            configsReady = true
        } else {
            // read configs from firebase
            val prefs = PreferenceManager.getDefaultSharedPreferences(this.applicationContext)
            // Fetch path. configsReady stays false until ConfigFetchListener.onComplete reaches
            // its finally block.
            val remoteConfig: RemoteConfig = RemoteConfig.getInstance()
            val settingsBuilder = RemoteConfigSettings.Builder()
            // With a 12-hour refresh this gives 43200 seconds, so the fetch interval matches the
            // local expiry check above. A negative value throws IllegalArgumentException, which
            // escapes onCreate.
            val minimumFetchInterval = TimeUnit.HOURS.toSeconds(AppConfig.configRefreshHours)
            if (minimumFetchInterval < 0L) {
                throw IllegalArgumentException(
                    "Minimum interval between fetches has to be a non-negative number. " +
                        minimumFetchInterval + " is an invalid argument"
                )
            }
            settingsBuilder.minimumFetchIntervalInSeconds = minimumFetchInterval
            val remoteConfigSettings = RemoteConfigSettings(settingsBuilder)
            // This settings call returns a task that is not awaited; fetchAndActivate is issued
            // right after it.
            remoteConfig.setConfigSettingsAsync(remoteConfigSettings)
            // The listener is tied to this activity, so its callback runs on the main thread while
            // the activity is active. The activity is also passed into the listener so it can call
            // markConfigsReady on it.
            remoteConfig.fetchAndActivate().addOnCompleteListener(
                this,
                ConfigFetchListener(remoteConfig, prefs, this)
            )
        }

        // Set on every launch, whichever config path was taken.
        AppConfig.launchDate = Date()

        // Posted rather than run directly, so step 0 runs only after onCreate returns and the
        // layout is set.
        Handler(Looper.getMainLooper()).post(SplashRunnable(this, 0))

        // Resumes downloads left downloading, paused, waiting or failed. The query may return
        // null, in which case nothing is enqueued.
        coroutineScope.launch {
            AppDatabase.getInstance(this@SplashActivity).downloadDao().getByStatuses(
                DownloadStatus.DOWNLOADING.status,
                DownloadStatus.PAUSED.status,
                DownloadStatus.WAITING.status,
                DownloadStatus.FAILED.status
            )?.let { downloads ->
                for (download: DownloadEntity in downloads) {
                    // Stops at the first entity that enqueue refuses, so later entities in the
                    // list stay untouched.
                    if (!DownloadManager.enqueue(download, false))
                        break
                    // Runs only after a successful enqueue, so enqueue still sees the original
                    // DOWNLOADING status. The change to PAUSED is made on the entity object only;
                    // nothing here writes it back to the database.
                    if (download.status == DownloadStatus.DOWNLOADING.status)
                        download.status = DownloadStatus.PAUSED.status
                }
            }
        }

        // Set only below API 26 (Android O); on newer versions legacyBufferSize keeps whatever
        // value it already had.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            AppConfig.legacyBufferSize = 4096
        }

        // Step 1 runs about 3000 ms after onCreate, whether or not configsReady has become true by
        // then.
        Handler(Looper.getMainLooper()).postDelayed(
            SplashRunnable(this, 1),
            3000
        )
    }

    /**
     * Generic over TResult so it can listen to any Task. It only checks isSuccessful and reads the
     * values through the RemoteConfig it is given, not through the task result.
     */
    class ConfigFetchListener<TResult>(
        private val remoteConfig: RemoteConfig,
        private val prefs: SharedPreferences,
        private val activity: SplashActivity
    ) : OnCompleteListener<TResult> {

        /**
         * Every outcome ends in the finally block: a failed fetch, a successful parse, or a parse
         * that throws. On a failed task nothing is read and nothing is saved, yet configs are
         * still applied and marked ready. An exception from reading or parsing is caught, kept in
         * exception, logged, and then the finally block runs as well.
         */
        override fun onComplete(task: Task<TResult>) {
            try {
                var exception: Exception? = null

                if (task.isSuccessful) {
                    try {
                        // getJSONObject throws when the top-level "configs" object is missing or
                        // is not an object. The whole copy-and-save block is then skipped, and the
                        // catch below records the error.
                        val configsObj =
                            JSONObject(remoteConfig.readConfigJson())
                                .getJSONObject("configs")

                        // Each opt call falls back to the current AppConfig value when the key is
                        // missing or cannot be converted, so a missing key keeps the previous
                        // setting. The org.json conversions are loose: "true" as a string reads as
                        // true, and optInt turns 5.9 into 5.
                        AppConfig.SHOW_AD_ON_START =
                            configsObj.optBoolean(
                                "show_ad_on_start",
                                AppConfig.SHOW_AD_ON_START
                            )
                        AppConfig.SHOW_AD_ON_EXIT_ACTIVITY =
                            configsObj.optBoolean(
                                "show_ad_on_exit_activity",
                                AppConfig.SHOW_AD_ON_EXIT_ACTIVITY
                            )
                        AppConfig.AUTOLOAD_INTERSTITIAL =
                            configsObj.optBoolean("autoload_interstitial", AppConfig.AUTOLOAD_INTERSTITIAL)
                        AppConfig.AUTOLOAD_INTERSTITIAL_DELAY =
                            configsObj.optLong(
                                "autoload_interstitial_delay",
                                AppConfig.AUTOLOAD_INTERSTITIAL_DELAY
                            )
                        AppConfig.INTERSTITIAL_MIN_SECONDS =
                            configsObj.optInt(
                                "interstitial_min_seconds",
                                AppConfig.INTERSTITIAL_MIN_SECONDS
                            )
                        AppConfig.INTERSTITIAL_RANDOM_SECONDS =
                            configsObj.optInt(
                                "interstitial_random_seconds",
                                AppConfig.INTERSTITIAL_RANDOM_SECONDS
                            )
                        AppConfig.DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO =
                            configsObj.optInt(
                                "download_count_interval_for_rewarded_video",
                                AppConfig.DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO
                            )
                        // The remote key "ad_platforms" is saved below under a different
                        // preference key, "ad_platforms_json_str"; likewise "ad_platforms_sort" is
                        // saved as "ad_platforms_sort_json_str".
                        AppConfig.AD_PLATFORMS_JSON_STR =
                            configsObj.optString(
                                "ad_platforms",
                                AppConfig.AD_PLATFORMS_JSON_STR
                            )
                        AppConfig.AD_PLATFORMS_SORT_JSON_STR =
                            configsObj.optString(
                                "ad_platforms_sort",
                                AppConfig.AD_PLATFORMS_SORT_JSON_STR
                            )
                        AppConfig.NATIVE_AD_FREQUENCY =
                            configsObj.optInt(
                                "native_ad_frequency",
                                AppConfig.NATIVE_AD_FREQUENCY
                            )
                        AppConfig.NATIVE_AD_LOAD_COUNT =
                            configsObj.optInt(
                                "native_ad_load_count",
                                AppConfig.NATIVE_AD_LOAD_COUNT
                            )
                        AppConfig.APP_OPEN_AD_ENABLED =
                            configsObj.optBoolean("app_open_ad_enabled", AppConfig.APP_OPEN_AD_ENABLED)
                        AppConfig.HIDE_BANNER_AFTER_REWARDED_EARN =
                            configsObj.optBoolean(
                                "hide_banner_after_rewarded_earn",
                                AppConfig.HIDE_BANNER_AFTER_REWARDED_EARN
                            )
                        AppConfig.SHOW_BANNER = configsObj.optBoolean("show_banner", AppConfig.SHOW_BANNER)
                        AppConfig.SHOW_NATIVE_AD = configsObj.optBoolean("show_native_ad", AppConfig.SHOW_NATIVE_AD)
                        AppConfig.IS_INAPP_ACTIVE = configsObj.optBoolean("is_inapp_active", AppConfig.IS_INAPP_ACTIVE)
                        AppConfig.APPOPENAD_DELAY = configsObj.optInt("appopenad_delay", AppConfig.APPOPENAD_DELAY)
                        AppConfig.FIRST_NATIVE_AD_INDEX =
                            configsObj.optInt(
                                "first_native_ad_index",
                                AppConfig.FIRST_NATIVE_AD_INDEX
                            )
                        AppConfig.SHOW_GIFT_AD_IN_TOOLBAR =
                            configsObj.optBoolean(
                                "show_gift_ad_in_toolbar",
                                AppConfig.SHOW_GIFT_AD_IN_TOOLBAR
                            )
                        AppConfig.DOWNLOAD_QUOTA_ENABLED =
                            configsObj.optBoolean("download_quota_enabled", AppConfig.DOWNLOAD_QUOTA_ENABLED)
                        AppConfig.DOWNLOAD_QUOTA_PER_REWARDED =
                            configsObj.optInt(
                                "download_quota_per_rewarded",
                                AppConfig.DOWNLOAD_QUOTA_PER_REWARDED
                            )
                        AppConfig.REDIRECT_TO_NEW_APP =
                            configsObj.optBoolean(
                                "redirect_to_new_app",
                                AppConfig.REDIRECT_TO_NEW_APP
                            )
                        AppConfig.NEW_APP_PACKAGE_NAME =
                            configsObj.optString(
                                "new_app_package_name",
                                AppConfig.NEW_APP_PACKAGE_NAME
                            )
                        AppConfig.IS_DOWNLOAD_AVAILABLE =
                            configsObj.optBoolean(
                                "is_download_available",
                                AppConfig.IS_DOWNLOAD_AVAILABLE
                            )
                        AppConfig.EXTRACT_SOURCE_ORDERS_JSON_STR =
                            configsObj.optString(
                                "extract_source_orders",
                                AppConfig.EXTRACT_SOURCE_ORDERS_JSON_STR
                            )
                        AppConfig.BANNED_COUNTRIES =
                            configsObj.optString("banned_countries", AppConfig.BANNED_COUNTRIES)
                        AppConfig.CHECK_BANNED_COUNTRIES =
                            configsObj.optBoolean(
                                "check_banned_countries",
                                AppConfig.CHECK_BANNED_COUNTRIES
                            )
                        AppConfig.TWITTER_BEARER_TOKEN =
                            configsObj.optString(
                                "twitter_bearer_token",
                                AppConfig.TWITTER_BEARER_TOKEN
                            )
                        AppConfig.CONTACT_EMAIL = configsObj.optString("contact_email", AppConfig.CONTACT_EMAIL)
                        // The remote value may be a JSON object or a string holding one: optString
                        // returns the object's text, and JSONObject parses it again. When the key
                        // is missing, the current object is turned into text and parsed again. If
                        // parsing fails, the empty catch leaves the current value unchanged. The
                        // same pattern repeats for each app-infos key below.
                        try {
                            AppConfig.INSTA_STORY_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "insta_story_downloader_app_infos",
                                        AppConfig.INSTA_STORY_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.PINTEREST_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "pinterest_downloader_app_infos",
                                        AppConfig.PINTEREST_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.TWITTER_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "twitter_downloader_app_infos",
                                        AppConfig.TWITTER_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.INSTAGRAM_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "instagram_downloader_app_infos",
                                        AppConfig.INSTAGRAM_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.TIKTOK_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "tiktok_downloader_app_infos",
                                        AppConfig.TIKTOK_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.FACEBOOK_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "facebook_downloader_app_infos",
                                        AppConfig.FACEBOOK_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        try {
                            AppConfig.ALL_DOWNLOADER_APP_INFOS =
                                JSONObject(
                                    configsObj.optString(
                                        "all_downloader_app_infos",
                                        AppConfig.ALL_DOWNLOADER_APP_INFOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }
                        AppConfig.SHOW_FAMILY_APPS_IN_MAIN =
                            configsObj.optBoolean(
                                "show_family_apps_in_main",
                                AppConfig.SHOW_FAMILY_APPS_IN_MAIN
                            )
                        AppConfig.SHOW_FAMILY_APPS_IN_PREFERENCES =
                            configsObj.optBoolean(
                                "show_family_apps_in_preferences",
                                AppConfig.SHOW_FAMILY_APPS_IN_PREFERENCES
                            )
                        // getJSONArray needs a real JSON array. A missing key, or a string
                        // containing array text, throws, and the empty catch keeps the previous
                        // array. The same rule applies to browser_home_favorites.
                        try {
                            AppConfig.FAMILY_APPS =
                                configsObj.getJSONArray("family_apps")
                        } catch (e: Exception) {
                        }

                        try {
                            AppConfig.BROWSER_HOME_FAVORITES =
                                configsObj.getJSONArray( "browser_home_favorites")
                        } catch (e: Exception) {
                        }

                        // Same parse-or-keep rule as the app-infos objects above.
                        try {
                            AppConfig.HELP_VIDEOS =
                                JSONObject(
                                    configsObj.optString(
                                        "help_videos",
                                        AppConfig.HELP_VIDEOS.toString()
                                    )
                                )
                        } catch (e: Exception) {
                        }

                        // Saves the merged AppConfig values, not the raw remote JSON. Keys missing
                        // from the fetch therefore write back the value AppConfig already had. All
                        // writes go into one editor and are committed together at the end.
                        val editor = prefs.edit()
                        editor.putBoolean("show_ad_on_start", AppConfig.SHOW_AD_ON_START)
                        editor.putBoolean("show_ad_on_exit_activity", AppConfig.SHOW_AD_ON_EXIT_ACTIVITY)
                        editor.putBoolean("autoload_interstitial", AppConfig.AUTOLOAD_INTERSTITIAL)
                        editor.putLong("autoload_interstitial_delay", AppConfig.AUTOLOAD_INTERSTITIAL_DELAY)
                        editor.putInt("interstitial_min_seconds", AppConfig.INTERSTITIAL_MIN_SECONDS)
                        editor.putInt("interstitial_random_seconds", AppConfig.INTERSTITIAL_RANDOM_SECONDS)
                        editor.putInt(
                            "download_count_interval_for_rewarded_video",
                            AppConfig.DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO
                        )
                        editor.putString("ad_platforms_json_str", AppConfig.AD_PLATFORMS_JSON_STR)
                        editor.putString("ad_platforms_sort_json_str", AppConfig.AD_PLATFORMS_SORT_JSON_STR)
                        editor.putInt("native_ad_frequency", AppConfig.NATIVE_AD_FREQUENCY)
                        editor.putInt("native_ad_load_count", AppConfig.NATIVE_AD_LOAD_COUNT)
                        editor.putBoolean("app_open_ad_enabled", AppConfig.APP_OPEN_AD_ENABLED)
                        editor.putBoolean("hide_banner_after_rewarded_earn", AppConfig.HIDE_BANNER_AFTER_REWARDED_EARN)
                        editor.putBoolean("show_banner", AppConfig.SHOW_BANNER)
                        editor.putBoolean("show_native_ad", AppConfig.SHOW_NATIVE_AD)
                        editor.putBoolean("is_inapp_active", AppConfig.IS_INAPP_ACTIVE)
                        editor.putInt("appopenad_delay", AppConfig.APPOPENAD_DELAY)
                        editor.putInt("first_native_ad_index", AppConfig.FIRST_NATIVE_AD_INDEX)
                        editor.putBoolean("show_gift_ad_in_toolbar", AppConfig.SHOW_GIFT_AD_IN_TOOLBAR)
                        editor.putBoolean("download_quota_enabled", AppConfig.DOWNLOAD_QUOTA_ENABLED)
                        editor.putInt("download_quota_per_rewarded", AppConfig.DOWNLOAD_QUOTA_PER_REWARDED)
                        editor.putBoolean("redirect_to_new_app", AppConfig.REDIRECT_TO_NEW_APP)
                        editor.putString("new_app_package_name", AppConfig.NEW_APP_PACKAGE_NAME)
                        editor.putBoolean("is_download_available", AppConfig.IS_DOWNLOAD_AVAILABLE)
                        editor.putString("extract_source_orders", AppConfig.EXTRACT_SOURCE_ORDERS_JSON_STR)
                        editor.putString("banned_countries", AppConfig.BANNED_COUNTRIES)
                        editor.putBoolean("check_banned_countries", AppConfig.CHECK_BANNED_COUNTRIES)
                        editor.putString("twitter_bearer_token", AppConfig.TWITTER_BEARER_TOKEN)
                        editor.putString("contact_email", AppConfig.CONTACT_EMAIL)
                        // A null object is saved as the empty string rather than leaving the key
                        // out. The same holds for every nullable value saved below.
                        try {
                            editor.putString(
                                "insta_story_downloader_app_infos",
                                AppConfig.INSTA_STORY_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "pinterest_downloader_app_infos",
                                AppConfig.PINTEREST_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "twitter_downloader_app_infos",
                                AppConfig.TWITTER_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "instagram_downloader_app_infos",
                                AppConfig.INSTAGRAM_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "tiktok_downloader_app_infos",
                                AppConfig.TIKTOK_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "facebook_downloader_app_infos",
                                AppConfig.FACEBOOK_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString(
                                "all_downloader_app_infos",
                                AppConfig.ALL_DOWNLOADER_APP_INFOS?.toString() ?: ""
                            )
                        } catch (e: Exception) {
                        }
                        editor.putBoolean("show_family_apps_in_main", AppConfig.SHOW_FAMILY_APPS_IN_MAIN)
                        editor.putBoolean("show_family_apps_in_preferences", AppConfig.SHOW_FAMILY_APPS_IN_PREFERENCES)
                        try {
                            editor.putString("family_apps", AppConfig.FAMILY_APPS?.toString() ?: "")
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString("browser_home_favorites", AppConfig.BROWSER_HOME_FAVORITES?.toString() ?: "")
                        } catch (e: Exception) {
                        }
                        try {
                            editor.putString("help_videos", AppConfig.HELP_VIDEOS?.toString() ?: "")
                        } catch (e: Exception) {
                        }
                        // The timestamp is written only on this successful-parse path. After a
                        // failed fetch or a parse error the old timestamp stays, so the next
                        // launch counts the settings as expired and fetches again.
                        editor.putLong("last_date_configs_read_from_firebase", Date().time)
                        // apply updates the in-memory preferences at once and writes to disk in
                        // the background.
                        editor.apply()

                    } catch (ex: Exception) {
                        exception = ex
                    }
                }

                // Only errors from the parse block reach here. A failed fetch task leaves
                // exception null, so nothing is logged for it.
                exception?.let { ErrorLogger.log(it) }
            } finally {
                // Runs on every outcome. AppConfig.applyConfigs runs before the flag flips, so
                // whatever it does is done before configsReady becomes true.
                ErrorLogger.log("AppConfig.initAppConfigFromFirebase")
                AppConfig.applyConfigs(activity.applicationContext)
                SplashActivity.markConfigsReady(activity)
            }
        }
    }

    companion object {
        const val NO_FLAGS = 0

        @JvmStatic
        fun markConfigsReady(activity: SplashActivity) {
            activity.configsReady = true
        }
    }
}
