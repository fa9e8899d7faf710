// Stand-in for the Medusa navigation library (com.trendyol.medusalib, not served here): one
// fragment stack per tab in a container; the tabs' root fragments come from the given providers.
package com.trendyol.medusalib.navigator

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import transition.SlideDirection

/**
 * Keeps one list of fragment tags per tab, each tag being the tab index, a colon and a nanosecond
 * time, and finds fragments by tag in the fragment manager. Opening, switching and going back
 * detach or remove the shown top and attach or add another in one immediate commit; restored tags
 * are sorted into stacks by their prefix.
 */
class MultipleStackNavigator(
    private val fragmentManager: FragmentManager,
    private val containerId: Int,
    private val rootFragmentProvider: List<() -> Fragment>,
    private val navigatorListener: OnTabChangeListener? = null,
    private val navigatorConfiguration: NavigatorConfiguration = NavigatorConfiguration(),
    private val animationType: SlideDirection? = null
) : Navigator {
    private val stacks = List(rootFragmentProvider.size) { ArrayList<String>() }
    private var currentTab = navigatorConfiguration.initialTabIndex

    /** Shows the initial tab, or restores the stacks that the fragment manager kept. */
    override fun initialize(savedState: Bundle?) {
        val saved = savedState?.getStringArrayList(KEY_TAGS)
        if (saved != null) {
            currentTab = savedState.getInt(KEY_TAB)
            saved.forEach { tag -> stacks[tag.substringBefore(':').toInt()].add(tag) }
        } else if (rootFragmentProvider.isNotEmpty()) {
            switchTab(currentTab)
        }
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(KEY_TAB, currentTab)
        outState.putStringArrayList(KEY_TAGS, ArrayList(stacks.flatten()))
    }

    override fun start(fragment: Fragment) {
        val transaction = fragmentManager.beginTransaction()
        currentFragment()?.let { transaction.detach(it) }
        val tag = "$currentTab:${System.nanoTime()}"
        transaction.add(containerId, fragment, tag).commitNow()
        stacks[currentTab].add(tag)
        navigatorListener?.onTabChanged(currentTab)
    }

    override fun switchTab(tabIndex: Int) {
        val transaction = fragmentManager.beginTransaction()
        currentFragment()?.let { transaction.detach(it) }
        currentTab = tabIndex
        val top = currentFragment()
        if (top != null) {
            transaction.attach(top).commitNow()
        } else {
            val tag = "$tabIndex:${System.nanoTime()}"
            transaction.add(containerId, rootFragmentProvider[tabIndex](), tag).commitNow()
            stacks[tabIndex].add(tag)
        }
        navigatorListener?.onTabChanged(tabIndex)
    }

    override fun canGoBack(): Boolean =
        stacks[currentTab].size > 1 || (currentTab != navigatorConfiguration.initialTabIndex && !navigatorConfiguration.alwaysExitFromInitial)

    override fun goBack() {
        val stack = stacks[currentTab]
        if (stack.size > 1) {
            val transaction = fragmentManager.beginTransaction()
            currentFragment()?.let { transaction.remove(it) }
            stack.removeAt(stack.size - 1)
            currentFragment()?.let { transaction.attach(it) }
            transaction.commitNow()
        } else {
            switchTab(navigatorConfiguration.initialTabIndex)
        }
    }

    override fun getCurrentFragment(): Fragment? = currentFragment()

    fun getCurrentTab(): Int = currentTab

    private fun currentFragment(): Fragment? =
        stacks.getOrNull(currentTab)?.lastOrNull()?.let { fragmentManager.findFragmentByTag(it) }

    private companion object {
        const val KEY_TAB = "medusa_tab"
        const val KEY_TAGS = "medusa_tags"
    }
}
