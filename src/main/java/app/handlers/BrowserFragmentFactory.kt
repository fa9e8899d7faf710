/*
 * Each invoke creates a new WebBrowserFragment, returned as Any.
 */
package app.handlers

import app.browser.WebBrowserFragment

object BrowserFragmentFactory : () -> Any {

    override fun invoke(): Any {
        return WebBrowserFragment()
    }
}
