// Stand-in for the Medusa navigation library (not served here): the navigator's interface.
package com.trendyol.medusalib.navigator

import android.os.Bundle
import androidx.fragment.app.Fragment

interface Navigator {
    fun initialize(savedState: Bundle?)
    fun start(fragment: Fragment)
    fun switchTab(tabIndex: Int)
    fun canGoBack(): Boolean
    fun goBack()
    fun getCurrentFragment(): Fragment?
}
