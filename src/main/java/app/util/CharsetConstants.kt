/*
 * Exposes UTF-8 as a static field that Java code can read.
 */
package app.util

object CharsetConstants {
    @JvmField
    val charset = Charsets.UTF_8
}
