/*
 * Adds each handled exception to its cause as a suppressed exception instead of throwing it.
 */
package app.exception

import handler.AbstractExceptionHandler

open class SuppressingExceptionHandler : AbstractExceptionHandler() {
    override fun handleException(cause: Throwable, exception: Throwable) {
        cause.addSuppressed(exception)
    }
}
