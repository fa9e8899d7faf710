// Stand-in for the Medusa navigation library (not served here): the navigator's settings.
package com.trendyol.medusalib.navigator

data class NavigatorConfiguration(
    val initialTabIndex: Int = 0,
    val alwaysExitFromInitial: Boolean = false
)
