/*
 * Pairs each row kind, normal or native ad, with an integer code.
 */
package app.adapter

enum class ViewType(val value: Int) {
    NORMAL(0),
    NATIVE_AD(1)
}
