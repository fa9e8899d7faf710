/*
 * Declares a single getKey contract returning a String; the member never uses T.
 */
package core.provider

interface KeyProvider<T> {
    fun getKey(): String
}
