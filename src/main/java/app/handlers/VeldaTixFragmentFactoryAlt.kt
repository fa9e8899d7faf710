package app.handlers

import app.veldatix.VeldaTixFragment

/**
 * Same as VeldaTixFragmentFactory: a new VeldaTixFragment on each call.
 */
object VeldaTixFragmentFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return VeldaTixFragment()
    }
}
