/*
 * Holds the review manager, which must be assigned before use, and review info that stays null
 * until obtained.
 */
package app.download.utils

import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager

class InAppRateUtils {
    lateinit var reviewManager: ReviewManager
    var reviewInfo: ReviewInfo? = null

}
