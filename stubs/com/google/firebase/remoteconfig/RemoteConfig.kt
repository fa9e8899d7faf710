// Stand-in for Firebase Remote Config (FirebaseRemoteConfig; not served here), in Firebase's
// package for it. No request leaves the device: a fetch reads the JSON text of the file named by
// the system property "remote_config.file" (for example {"configs": {...}}); without
// that file the fetch fails and the app keeps the values it holds.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.File
import java.util.concurrent.Executor
import java.util.concurrent.Executors

class RemoteConfig private constructor() {
    /** Runs the fetches and the settings updates, one at a time, off the main thread. */
    val executor: Executor = Executors.newSingleThreadExecutor { Thread(it, "remote-config").apply { isDaemon = true } }

    @Volatile
    private var settings = RemoteConfigSettings(RemoteConfigSettings.Builder())
    @Volatile
    private var activatedJson: String? = null
    @Volatile
    private var lastFetchMillis = 0L

    fun setConfigSettingsAsync(settings: RemoteConfigSettings): Task<Void?> =
        Tasks.call(executor) { this.settings = settings; null }

    /**
     * Reads the file and activates its text, unless the last fetch is younger than the minimum
     * fetch interval: then the activated values stay and the result is false.
     */
    fun fetchAndActivate(): Task<Boolean> = Tasks.call(executor) {
        val now = System.currentTimeMillis()
        if (activatedJson != null && now - lastFetchMillis < settings.minimumFetchIntervalInSeconds * 1000L) {
            return@call false
        }
        val path = System.getProperty(FILE_PROPERTY) ?: throw IllegalStateException("no $FILE_PROPERTY set")
        activatedJson = File(path).readText()
        lastFetchMillis = now
        true
    }

    /** The activated JSON text, "{}" before the first fetch. */
    fun readConfigJson(): String = activatedJson ?: "{}"

    companion object {
        const val FILE_PROPERTY = "remote_config.file"
        private val instance = RemoteConfig()

        @JvmStatic
        fun getInstance(): RemoteConfig = instance
    }
}
