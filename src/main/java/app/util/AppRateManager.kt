/*
 * Decides when to show a rating dialog, shows it, and stores the show time and rating type in
 * default shared preferences. shouldShowRateDialog measures the whole days since the last show and
 * waits longer after a low star rating. When the dialog is due, it calls showRateDialog, which
 * stamps the current time so the next wait starts from that point. It also opens the app's store
 * page and verifies RSA signatures, using a key parsed by parsePublicKey and a signature checked
 * by verifySignature.
 */
package app.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.content.SharedPreferences
import android.util.Base64
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.preference.PreferenceManager
import app.download.utils.EmptyShowListener
import app.download.utils.RatingChangeListener
import app.downloads.fragment.DialogDismissListener
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.DialogApprateBinding
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.jvm.internal.Ref

object AppRateManager {
    /**
     * Filled from the first context passed in; later calls reuse it whatever context they pass.
     */
    private var prefs: SharedPreferences? = null

    @JvmStatic
    fun getPrefs(context: Context): SharedPreferences {
        if (prefs == null) {
            prefs =
                PreferenceManager.getDefaultSharedPreferences(context)
        }
        return prefs as SharedPreferences
    }

    fun getLastRateDialogDate(context: Context): Date? {
        val lastRateDialogShowedTime =
            getPrefs(context).getLong(LAST_RATE_DIALOG_SHOWED_DATE_KEY, 0)
        // A stored 0, the default, means the dialog has never been shown, and gives null.
        return if (lastRateDialogShowedTime > 0) Date(lastRateDialogShowedTime) else null
    }


    fun shouldShowRateDialog(activity: Activity): Boolean {
        val applicationContext = activity.applicationContext
        val lastRateDialogShowedDate = getLastRateDialogDate(applicationContext)
        var shouldShow = true
        if (lastRateDialogShowedDate != null) {
            val timeDiff = Date().time - lastRateDialogShowedDate.time
            // The conversion truncates, so 71 hours counts as 2 days.
            val daysBetweenDates =
                TimeUnit.DAYS.convert(timeDiff, TimeUnit.MILLISECONDS)
            val rateDialogShowedDate = getLastRateDialogDate(applicationContext)
            var minDaysForShow = 2
            if (rateDialogShowedDate != null) {
                val lastRateStarsValue =
                    getPrefs(applicationContext).getInt("last_apprate_stars_value", 0)
                // Ratings 1 to 4 extend the 2-day wait. For example, 3 stars gives 2 + (5 - 3) =
                // 4. A rating of 0 or 5 keeps the wait at 2.
                if (lastRateStarsValue in 1..4) {
                    minDaysForShow += 5 - lastRateStarsValue
                }
            }
            // The comparison is strict: with a 2-day wait, the dialog returns only once 3 whole
            // days have passed. With no stored date the dialog always shows.
            shouldShow = daysBetweenDates > minDaysForShow
        }
        // This method shows the dialog itself, and true means it has been shown.
        if (shouldShow) showRateDialog(activity)
        return shouldShow
    }

    fun showRateDialog(activity: Activity) {
        // The holder is handed to the listeners before the dialog exists and is filled in when the
        // dialog is created. The activity must be an AppCompatActivity, or the cast throws.
        val dialog = Ref.ObjectRef<AlertDialog>()
        val binding = DialogApprateBinding.inflate((activity as AppCompatActivity).layoutInflater)
        val builder = AlertDialog.Builder(activity).apply {
            setView(binding.root)
        }

        binding.imageViewCloseDialog.setOnClickListener(DialogDismissListener(dialog, 1))
        binding.appCompatRatingBar.onRatingBarChangeListener =
            RatingChangeListener(activity, dialog)

        dialog.element = builder.create().apply {
            setOnShowListener(EmptyShowListener.instance)
            show()
        }
        // The time is stored when the dialog is shown, not when it is rated or closed.
        saveRateShowTime(activity.applicationContext)
    }


    /** Settings' "Rate app": opens the app's store page (the web page when no store app is there). */
    @JvmStatic
    fun rateApp(activity: Activity) {
        val appPackageName = activity.packageName
        try {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
        } catch (e: ActivityNotFoundException) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
        }
    }

    private fun saveRateShowTime(context: Context) {
        getPrefs(context).edit().apply {
            putLong(LAST_RATE_DIALOG_SHOWED_DATE_KEY, Date().time)
            apply()
        }
    }


    private const val LAST_RATE_DIALOG_SHOWED_DATE_KEY = "last_apprate_dialog_showed_date"


    /**
     * The signature must be URL-safe Base64 over the UTF-8 bytes of data. Any exception, such as a
     * null key or bad Base64, gives false, the same answer as a wrong signature.
     */
    fun verifySignature(
        publicKey: PublicKey?,
        data: String,
        signature: String
    ): Boolean {
        try {
            val verifier: Signature = Signature.getInstance("SHA256withRSA")
            verifier.initVerify(publicKey)
            verifier.update(data.toByteArray(Charsets.UTF_8))
            val sigBytes: ByteArray = Base64.decode(signature, Base64.URL_SAFE)

            return verifier.verify(sigBytes)
        } catch (ex: java.lang.Exception) {

        }
        return false
    }

    /**
     * Removes line feeds and the PEM markers, then decodes the rest as an X.509 RSA public key.
     * Malformed input throws instead of returning.
     */
    fun parsePublicKey(publicKeyPEM: String): PublicKey {
        val token1 = publicKeyPEM.replace("\n", "")
        val token2 = token1.replace("-----BEGIN PUBLIC KEY-----", "")
        val token3 = token2.replace("-----END PUBLIC KEY-----", "")
        val encoded = Base64.decode(token3, Base64.DEFAULT)
        val keySpec = X509EncodedKeySpec(encoded)
        val keyFactory = KeyFactory.getInstance("RSA")
        return keyFactory.generatePublic(keySpec)
    }

    @JvmStatic
    fun saveRateType(context: Context, type: String?) {
        getPrefs(context)
            .edit()
            .apply {
                putString(LAST_RATE_TYPE, type)
                apply()
            }
    }

    private const val LAST_RATE_TYPE = "last_apprate_type"
}
