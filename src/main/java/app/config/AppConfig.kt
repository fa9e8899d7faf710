package app.config

import app.download.SiteInfo
import app.download.SourceSite
import okhttp3.OkHttpClient
import java.util.concurrent.TimeUnit
import android.content.Context
import androidx.preference.PreferenceManager
import app.ads.AdManager
import app.logging.ErrorLogger
import org.json.JSONArray
import org.json.JSONObject
import java.util.Date

/**
 * The app's settings: the remote config fills them at start. httpClient is the one HTTP client
 * every extractor builds on, so a run or a test can send all requests elsewhere.
 */
object AppConfig {
    const val MAX_FILE_NAME_LENGTH = 120
    /** The same limit under the name the rename dialog of the downloaded-files list uses. */
    @JvmField val MAX_FILENAME_LENGTH = MAX_FILE_NAME_LENGTH

    /** Where feedback mail goes (remote config). */
    @JvmField
    var supportEmail = ""

    @JvmField
    var httpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** The site this build downloads from; the all-downloader takes every link. */
    @JvmField
    var selectedSite: SiteInfo = SourceSite.ALL_DOWNLOADER.source

    /** Per site name, the comma-separated extractor names to try in order (remote config). */
    @JvmField
    val sourceExtractors = HashMap<String, String>()

    /** Remote config: send the users of this app to NEW_APP_PACKAGE_NAME. */
    @JvmField
    var REDIRECT_TO_NEW_APP = false
    @JvmField
    var NEW_APP_PACKAGE_NAME = ""

    /** The interstitial ad shown at start, and the downloads a watched rewarded ad earns. */
    @JvmField
    var interstitialAd: app.ads.AdInstance? = null
    @JvmField
    var rewardAmount = 3

    /** Remote config (the splash's fetch fills these; initialize reads back what it stored). */
    @JvmField var SHOW_AD_ON_START = false
    @JvmField var SHOW_AD_ON_EXIT_ACTIVITY = false
    @JvmField var AUTOLOAD_INTERSTITIAL = false
    @JvmField var AUTOLOAD_INTERSTITIAL_DELAY = 0L
    @JvmField var INTERSTITIAL_MIN_SECONDS = 60
    @JvmField var INTERSTITIAL_RANDOM_SECONDS = 0
    @JvmField var DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO = 0
    @JvmField var AD_PLATFORMS_JSON_STR = ""
    @JvmField var AD_PLATFORMS_SORT_JSON_STR = ""
    @JvmField var NATIVE_AD_FREQUENCY = 0
    @JvmField var NATIVE_AD_LOAD_COUNT = 0
    @JvmField var APP_OPEN_AD_ENABLED = false
    @JvmField var HIDE_BANNER_AFTER_REWARDED_EARN = false
    @JvmField var SHOW_BANNER = false
    @JvmField var SHOW_NATIVE_AD = false
    @JvmField var IS_INAPP_ACTIVE = false
    @JvmField var APPOPENAD_DELAY = 0
    @JvmField var FIRST_NATIVE_AD_INDEX = 0
    @JvmField var SHOW_GIFT_AD_IN_TOOLBAR = false
    @JvmField var DOWNLOAD_QUOTA_ENABLED = false
    @JvmField var DOWNLOAD_QUOTA_PER_REWARDED = 0
    @JvmField var IS_DOWNLOAD_AVAILABLE = true
    /** A JSON object: site name -> comma-separated extractor names; applyConfigs fills sourceExtractors. */
    @JvmField var EXTRACT_SOURCE_ORDERS_JSON_STR = "{}"
    @JvmField var BANNED_COUNTRIES = ""
    @JvmField var CHECK_BANNED_COUNTRIES = false
    @JvmField var TWITTER_BEARER_TOKEN = ""
    @JvmField var CONTACT_EMAIL = ""
    @JvmField var INSTA_STORY_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var PINTEREST_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var TWITTER_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var INSTAGRAM_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var TIKTOK_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var FACEBOOK_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var ALL_DOWNLOADER_APP_INFOS = JSONObject()
    @JvmField var SHOW_FAMILY_APPS_IN_MAIN = false
    @JvmField var SHOW_FAMILY_APPS_IN_PREFERENCES = false
    @JvmField var FAMILY_APPS = JSONArray()
    @JvmField var BROWSER_HOME_FAVORITES = JSONArray()
    @JvmField var HELP_VIDEOS = JSONObject()
    /** Settings: the "watch help video" link (hidden while empty) and the app's launches (rate entry from the second on). */
    @JvmField var helpVideoUrl: String? = null
    @JvmField var launchCount = 0

    /** The splash fetches the remote config when it is on and the stored one is this many hours old. */
    @JvmField var remoteConfigEnabled = true
    @JvmField var configRefreshHours = 6L
    @JvmField var launchDate = Date()
    @JvmField var legacyBufferSize = 8192
    /** Downloads finished since the app started (DownloadStatusHandler counts them). */
    @JvmField var downloadSuccessCount = 0
    /** Set when the splash hands over to MainActivity. */
    @JvmField var splashFinished = false
    /** The in-house ad manager; none in this build. */
    @JvmField var adManager: AdManager? = null

    /**
     * Ads through the stand-in in stubs/app/ads: the slots stay empty (no ad is ever shown, a show
     * reports failure so the callers' fallbacks run); premium turns them off.
     */
    @JvmField var adInstance: app.ads.AdInstance? = null
    @JvmField var bannerAd: app.ads.AdInstance? = null
    @JvmField var mrecAdLoader: app.ads.AdInstance? = null
    @JvmField var appOpenAdManager: app.ads.AppOpenAdManager? = null
    /** The rewarded ad of the watch-ad dialogs (the stand-in reports failure, so the reward is granted). */
    @JvmField var rewardedAd: app.ads.AdInstance? = app.ads.AdInstance()
    val adsEnabled: Boolean get() = !app.premium.PremiumManager.isPremium()
    val nativeAdsEnabled: Boolean get() = adsEnabled && SHOW_NATIVE_AD
    /** Native-ad rows come every this many items (a divisor: never zero). */
    val nativeAdInterval: Int get() = if (NATIVE_AD_FREQUENCY > 0) NATIVE_AD_FREQUENCY else 5
    val isBannerForced: Boolean get() = false
    val isBannerHidden: Boolean get() = !SHOW_BANNER
    fun isMrecEnabled(): Boolean = adsEnabled && SHOW_BANNER
    fun isAppOpenAdEnabled(): Boolean = adsEnabled && APP_OPEN_AD_ENABLED
    /** How many ad slots a screen may fill: none for premium users. */
    fun getAdLevel(activity: android.app.Activity): Int = if (adsEnabled) 1 else 0
    /** Whether a native ad is loaded for this activity: never, so no ad rows are inserted. */
    fun canShowNativeAd(activity: android.app.Activity?, adSize: String = "small"): Boolean = false
    fun showNativeAd(activity: android.app.Activity, container: android.view.ViewGroup, adSize: String = "small") {}
    fun loadNativeAd(activity: android.app.Activity, adSize: String, preload: Boolean) {}
    fun loadBannerAd(activity: android.app.Activity, adSize: String, preload: Boolean) {}
    fun showBannerAd(activity: android.app.Activity, adSize: String, container: android.view.ViewGroup) {}
    /** An MREC into the container; false when none was shown (always, here). */
    fun showMrecAd(activity: android.app.Activity, container: android.view.ViewGroup, adSize: String): Boolean = false
    fun showAds(activity: android.app.Activity, show: Boolean) {}
    /** The third-party download website of the "try again with web browser" screen (tikmate, twsaver, ssstwitter; else botdownloader). */
    @JvmField var ALTERNATIVE_WEBSITE_CODE = ""
    fun getAlternativeWebSiteCode(): String = ALTERNATIVE_WEBSITE_CODE

    /** After a purchase of premium: the ad slots are dropped. */
    fun onPremiumActivated() {
        adInstance = null
        interstitialAd = null
        bannerAd = null
        mrecAdLoader = null
        rewardedAd = null
        appOpenAdManager?.setEnable(false)
    }

    /**
     * Reads back the remote values the last fetch stored in the default preferences (the splash's
     * ConfigFetchListener writes them). The splash passes debug = false; nothing here reads it.
     */
    fun initialize(context: Context, @Suppress("UNUSED_PARAMETER") debug: Boolean) {
        val p = PreferenceManager.getDefaultSharedPreferences(context)
        // Each start of the app counts one launch.
        launchCount = p.getInt("launch_count", 0) + 1
        p.edit().putInt("launch_count", launchCount).apply()
        SHOW_AD_ON_START = p.getBoolean("show_ad_on_start", SHOW_AD_ON_START)
        SHOW_AD_ON_EXIT_ACTIVITY = p.getBoolean("show_ad_on_exit_activity", SHOW_AD_ON_EXIT_ACTIVITY)
        AUTOLOAD_INTERSTITIAL = p.getBoolean("autoload_interstitial", AUTOLOAD_INTERSTITIAL)
        AUTOLOAD_INTERSTITIAL_DELAY = p.getLong("autoload_interstitial_delay", AUTOLOAD_INTERSTITIAL_DELAY)
        INTERSTITIAL_MIN_SECONDS = p.getInt("interstitial_min_seconds", INTERSTITIAL_MIN_SECONDS)
        INTERSTITIAL_RANDOM_SECONDS = p.getInt("interstitial_random_seconds", INTERSTITIAL_RANDOM_SECONDS)
        DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO =
            p.getInt("download_count_interval_for_rewarded_video", DOWNLOAD_COUNT_INTERVAL_FOR_REWARDED_VIDEO)
        AD_PLATFORMS_JSON_STR = p.getString("ad_platforms_json_str", null) ?: AD_PLATFORMS_JSON_STR
        AD_PLATFORMS_SORT_JSON_STR = p.getString("ad_platforms_sort_json_str", null) ?: AD_PLATFORMS_SORT_JSON_STR
        NATIVE_AD_FREQUENCY = p.getInt("native_ad_frequency", NATIVE_AD_FREQUENCY)
        NATIVE_AD_LOAD_COUNT = p.getInt("native_ad_load_count", NATIVE_AD_LOAD_COUNT)
        APP_OPEN_AD_ENABLED = p.getBoolean("app_open_ad_enabled", APP_OPEN_AD_ENABLED)
        HIDE_BANNER_AFTER_REWARDED_EARN = p.getBoolean("hide_banner_after_rewarded_earn", HIDE_BANNER_AFTER_REWARDED_EARN)
        SHOW_BANNER = p.getBoolean("show_banner", SHOW_BANNER)
        SHOW_NATIVE_AD = p.getBoolean("show_native_ad", SHOW_NATIVE_AD)
        IS_INAPP_ACTIVE = p.getBoolean("is_inapp_active", IS_INAPP_ACTIVE)
        APPOPENAD_DELAY = p.getInt("appopenad_delay", APPOPENAD_DELAY)
        FIRST_NATIVE_AD_INDEX = p.getInt("first_native_ad_index", FIRST_NATIVE_AD_INDEX)
        SHOW_GIFT_AD_IN_TOOLBAR = p.getBoolean("show_gift_ad_in_toolbar", SHOW_GIFT_AD_IN_TOOLBAR)
        DOWNLOAD_QUOTA_ENABLED = p.getBoolean("download_quota_enabled", DOWNLOAD_QUOTA_ENABLED)
        DOWNLOAD_QUOTA_PER_REWARDED = p.getInt("download_quota_per_rewarded", DOWNLOAD_QUOTA_PER_REWARDED)
        REDIRECT_TO_NEW_APP = p.getBoolean("redirect_to_new_app", REDIRECT_TO_NEW_APP)
        NEW_APP_PACKAGE_NAME = p.getString("new_app_package_name", null) ?: NEW_APP_PACKAGE_NAME
        IS_DOWNLOAD_AVAILABLE = p.getBoolean("is_download_available", IS_DOWNLOAD_AVAILABLE)
        EXTRACT_SOURCE_ORDERS_JSON_STR = p.getString("extract_source_orders", null) ?: EXTRACT_SOURCE_ORDERS_JSON_STR
        BANNED_COUNTRIES = p.getString("banned_countries", null) ?: BANNED_COUNTRIES
        CHECK_BANNED_COUNTRIES = p.getBoolean("check_banned_countries", CHECK_BANNED_COUNTRIES)
        TWITTER_BEARER_TOKEN = p.getString("twitter_bearer_token", null) ?: TWITTER_BEARER_TOKEN
        CONTACT_EMAIL = p.getString("contact_email", null) ?: CONTACT_EMAIL
        SHOW_FAMILY_APPS_IN_MAIN = p.getBoolean("show_family_apps_in_main", SHOW_FAMILY_APPS_IN_MAIN)
        SHOW_FAMILY_APPS_IN_PREFERENCES = p.getBoolean("show_family_apps_in_preferences", SHOW_FAMILY_APPS_IN_PREFERENCES)
        // The JSON values are stored as text ("" for none); text that does not parse keeps the value held.
        fun text(key: String) = p.getString(key, null)?.takeIf { it.isNotEmpty() }
        try {
            text("insta_story_downloader_app_infos")?.let { INSTA_STORY_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("pinterest_downloader_app_infos")?.let { PINTEREST_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("twitter_downloader_app_infos")?.let { TWITTER_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("instagram_downloader_app_infos")?.let { INSTAGRAM_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("tiktok_downloader_app_infos")?.let { TIKTOK_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("facebook_downloader_app_infos")?.let { FACEBOOK_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("all_downloader_app_infos")?.let { ALL_DOWNLOADER_APP_INFOS = JSONObject(it) }
            text("family_apps")?.let { FAMILY_APPS = JSONArray(it) }
            text("browser_home_favorites")?.let { BROWSER_HOME_FAVORITES = JSONArray(it) }
            text("help_videos")?.let { HELP_VIDEOS = JSONObject(it) }
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /** Called on the application context once the splash runs: applies the values held. */
    fun initWithContext(context: Context) {
        applyConfigs(context)
    }

    /** Turns the remote values into the members the app reads (extractor orders, support mail). */
    fun applyConfigs(@Suppress("UNUSED_PARAMETER") context: Context) {
        try {
            val orders = JSONObject(EXTRACT_SOURCE_ORDERS_JSON_STR)
            for (site in orders.keys()) sourceExtractors[site] = orders.getString(site)
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
        if (CONTACT_EMAIL.isNotEmpty()) supportEmail = CONTACT_EMAIL
    }

    fun getSourceExtractors(siteName: String): String = sourceExtractors[siteName] ?: ""
}
