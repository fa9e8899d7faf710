package app.handlers

import app.veldatix.VeldaTixFragment

/**
 * Returns a new VeldaTixFragment on each call, typed as Any.
 */
object VeldaTixFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return VeldaTixFragment()
    }
}
