// Stand-in for the Medusa navigation library (not served here): told when the shown tab changes.
package com.trendyol.medusalib.navigator

interface OnTabChangeListener {
    fun onTabChanged(position: Int)
}
