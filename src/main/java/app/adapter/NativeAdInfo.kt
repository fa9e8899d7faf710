/*
 * Pairs an ad row's adapter position with its size label, default "small".
 */
package app.adapter

data class NativeAdInfo(val position: Int, val adSize: String = "small")
