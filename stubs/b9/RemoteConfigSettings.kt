// Stand-in for Firebase Remote Config's FirebaseRemoteConfigSettings (not served here), under the
// package name the app imports: only the minimum fetch interval.
package b9

class RemoteConfigSettings(builder: Builder) {
    val minimumFetchIntervalInSeconds: Long = builder.minimumFetchIntervalInSeconds

    class Builder {
        /** Firebase's default: 12 hours. */
        var minimumFetchIntervalInSeconds: Long = 43200L
    }
}
