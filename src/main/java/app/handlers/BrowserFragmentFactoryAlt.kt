/*
 * Same as BrowserFragmentFactory: a new WebBrowserFragment each call.
 */
package app.handlers

import app.browser.WebBrowserFragment

object BrowserFragmentFactoryAlt : () -> Any {

    override fun invoke(): Any {
        return WebBrowserFragment()
    }
}
