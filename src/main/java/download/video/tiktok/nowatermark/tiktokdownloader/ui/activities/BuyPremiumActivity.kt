/*
 * Lets the user pick one of three plan IDs, start a purchase through PremiumManager, restore
 * purchases or open two web pages. Starting a purchase shows a loading overlay and swaps
 * PremiumManager.onPurchaseResult for a one-time wrapper. The wrapper puts the earlier handler
 * back, hides the overlay, closes this screen on any answer except a cancel, and then forwards the
 * answer. The chosen plan ID is also the suffix of the analytics event name.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import app.logging.ErrorLogger
import app.premium.PremiumManager
import com.android.billingclient.api.BillingClient
import com.facebook.appevents.AppEventsCommon
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ActivityBuyPremiumBinding
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The buy-premium screen (PremiumManager.buy opens it): three plans, start, restore, privacy and
 * terms. The purchase answer goes to the screen that opened it (PremiumManager.onPurchaseResult);
 * this screen closes unless the user cancelled, so that screen's result dialog is seen.
 */
class BuyPremiumActivity : AppCompatActivity() {
    lateinit var binding: ActivityBuyPremiumBinding
    /**
     * Yearly is preselected. onCreate passes this value to selectPlan so the radio buttons match
     * it from the start.
     */
    var selectedPlan = PLAN_YEARLY

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityBuyPremiumBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.btnClose.setOnClickListener { finish() }
        binding.containerButtonMonthly.setOnClickListener { selectPlan(PLAN_MONTHLY) }
        binding.containerButtonYearly.setOnClickListener { selectPlan(PLAN_YEARLY) }
        binding.containerButtonLifetime.setOnClickListener { selectPlan(PLAN_LIFETIME) }
        selectPlan(selectedPlan)

        binding.buttonStartSubscription.setOnClickListener {
            // The event name carries the plan ID, for example clickBuyPremium_premium_yearly.
            AppEventsCommon.firebaseAnalyticWrapper.firebaseAnalytics.logEvent("clickBuyPremium_$selectedPlan", null)
            binding.premiumLoadingContainer.visibility = View.VISIBLE
            // Captures whatever handler is installed now, such as the one MainActivity sets in
            // onResume, so the wrapper can restore it and forward the answer to it.
            val host = PremiumManager.onPurchaseResult
            // The wrapper's first step resets the handler, so it runs for one answer and later
            // answers go straight to host. On a cancel the screen stays open and the overlay is
            // hidden, so the user can try again.
            PremiumManager.onPurchaseResult = { result, purchases ->
                PremiumManager.onPurchaseResult = host
                binding.premiumLoadingContainer.visibility = View.GONE
                if (result.responseCode != BillingClient.BillingResponseCode.USER_CANCELED) finish()
                host?.invoke(result, purchases)
            }
            // The purchase starts only after the wrapper is in place, so the answer cannot reach
            // the old handler first.
            PremiumManager.launchPurchase(this, selectedPlan)
        }
        binding.textViewRestore.setOnClickListener {
            Toast.makeText(this, getString(R.string.restore_purchases_is_started), Toast.LENGTH_LONG).show()
            // Runs in a new scope on the Default dispatcher that is not tied to this activity, so
            // verification continues even if the screen closes.
            CoroutineScope(Dispatchers.Default).launch { PremiumManager.verifyLatestPurchase() }
        }
        binding.textViewPrivacyPolicy.setOnClickListener { openPage(getString(R.string.privacy_policy_url)) }
        binding.textViewTerms.setOnClickListener { openPage(getString(R.string.terms_of_use_url)) }
    }

    /**
     * Exactly one radio button ends up checked for any of the three plan IDs, and none for an
     * unknown string.
     */
    private fun selectPlan(plan: String) {
        selectedPlan = plan
        binding.radioMonthly.isChecked = plan == PLAN_MONTHLY
        binding.radioYearly.isChecked = plan == PLAN_YEARLY
        binding.radioLifetime.isChecked = plan == PLAN_LIFETIME
    }

    /**
     * If starting the page fails, for example because no app can open the link, the exception is
     * logged and the tap does nothing else.
     */
    private fun openPage(url: String) {
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: Exception) {
            ErrorLogger.log(e)
        }
    }

    /**
     * These strings are both the plan IDs passed to launchPurchase and the suffix of the analytics
     * event name.
     */
    companion object {
        const val PLAN_MONTHLY = "premium_monthly"
        const val PLAN_YEARLY = "premium_yearly"
        const val PLAN_LIFETIME = "premium_lifetime"
    }
}
