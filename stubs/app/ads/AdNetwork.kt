// Stand-in for the in-house ad manager library (not served here): the ad networks it names.
package app.ads

enum class AdNetwork {
    ADMOB,
    MANAGER
}
