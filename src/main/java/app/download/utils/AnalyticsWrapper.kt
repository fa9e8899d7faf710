/*
 * Holds a FirebaseAnalytics instance that must be assigned before its first read.
 */
package app.download.utils

import com.google.firebase.analytics.FirebaseAnalytics

class AnalyticsWrapper {
    lateinit var firebaseAnalytics: FirebaseAnalytics
}
