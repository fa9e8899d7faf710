// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served here), in
// Firebase's package for it: only the minimum fetch interval.
package com.google.firebase.remoteconfig

class RemoteConfigSettings(builder: Builder) {
    val minimumFetchIntervalInSeconds: Long = builder.minimumFetchIntervalInSeconds

    class Builder {
        /** Firebase's default: 12 hours. */
        var minimumFetchIntervalInSeconds: Long = 43200L
    }
}
