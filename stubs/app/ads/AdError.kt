// Stand-in for the in-house ad manager library (not served here): why an ad was not shown.
package app.ads

class AdError(val code: Int, val message: String?)
