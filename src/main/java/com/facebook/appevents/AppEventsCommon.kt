package com.facebook.appevents

import app.download.utils.AnalyticsWrapper

/** The app's analytics holder: the one AnalyticsWrapper that every screen logs its events to. */
object AppEventsCommon {
    @JvmField
    val firebaseAnalyticWrapper = AnalyticsWrapper()
}
