/*
 * Lets an implementer supply the NavigatorTransaction to use.
 */
package app.navigation

import navigation.NavigatorTransaction

interface NavigatorTransactionProvider {
    fun getNavigatorTransaction(): NavigatorTransaction
}
