/*
 * Navigator settings with defaults: tab 0, alwaysExitFromInitial off, and attachDetach as the
 * transaction.
 */
package app.navigation

import navigation.NavigatorTransaction

data class NavigatorConfiguration(
    val initialTabIndex: Int = 0,
    val alwaysExitFromInitial: Boolean = false,
    val defaultNavigatorTransaction: NavigatorTransaction = NavigatorTransaction.attachDetach
)
