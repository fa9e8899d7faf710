/*
 * A Uri callback that ignores its nullable argument entirely.
 */
package app.downloads.fragment

import android.net.Uri

val IgnoreUriCallback = { ignoredUri: Uri? -> }
