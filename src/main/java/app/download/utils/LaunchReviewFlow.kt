/*
 * Starts the in-app review flow only once reviewInfo has been obtained; while it is null, invoking
 * does nothing. reviewManager must be assigned first, because it is lateinit.
 */
package app.download.utils

import android.app.Activity
import com.google.android.gms.tasks.TaskExecutors

class LaunchReviewFlow(
    private val inAppRateUtils: InAppRateUtils,
    private val activity: Activity
) : Function0<Unit> {
    override fun invoke() {
        inAppRateUtils.apply {
            reviewInfo?.let {
                reviewManager.apply {
                    launchReviewFlow(activity, it)
                        .addOnCompleteListener(TaskExecutors.MAIN_THREAD) { /* the flow tells nothing of the review */ }
                }
            }
        }
    }

}
