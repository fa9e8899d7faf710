/*
 * Handles a billing purchase result by choosing a title, a message and a success flag. For most
 * response codes it hands them to ShowPurchaseResultTask on MainActivity's UI thread. The values
 * start as the error texts with the flag false, and only code 0 with a non-null purchase list
 * switches them to the success texts.
 */
package app.handlers

import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.ui.activities.MainActivity
import kotlin.jvm.internal.Ref
import com.android.billingclient.api.BillingResult

class PurchaseResultHandler(private val activity: MainActivity) : Function2<Any?, Any?, Unit> {

    /**
     * arg1 must be a BillingResult and arg2 a List or null; other types throw ClassCastException.
     */
    override fun invoke(arg1: Any?, arg2: Any?) {
        val billingResult = arg1 as BillingResult
        val purchases = arg2 as List<*>?

        val dialogRef = Ref.ObjectRef<String>()
        dialogRef.element = activity.getString(R.string.buy_premium_error_title)
        val messageRef = Ref.ObjectRef<String>()
        messageRef.element = activity.getString(R.string.buy_premium_error_message)
        val flagRef = Ref.BooleanRef()

        val responseCode = billingResult.responseCode
        var shouldShowResult = false

        when {
            // Code 0 with null purchases is not success: it falls to else and shows the error
            // texts.
            responseCode == 0 && purchases != null -> {
                flagRef.element = true
                dialogRef.element = activity.getString(R.string.buy_premium_success_title)
                messageRef.element = activity.getString(R.string.buy_premium_success_message)
                shouldShowResult = true
            }
            // Code 7 keeps the flag false and swaps in the already-owned message.
            responseCode == 7 -> {
                dialogRef.element = activity.getString(R.string.buy_premium_error_title)
                messageRef.element = activity.getString(R.string.buy_premium_error_already_owned_message)
                shouldShowResult = true
            }
            // Code 1 leaves shouldShowResult false, so no dialog appears.
            responseCode == 1 -> {}
            else -> {
                shouldShowResult = true
            }
        }

        if (shouldShowResult) {
            activity.runOnUiThread(ShowPurchaseResultTask(activity, dialogRef, messageRef, flagRef))
        }
    }
}
