/*
 * Tracks tab navigation state: one stack of fragment tag entries per tab, looked up by tab number,
 * plus a stack of tab indices whose top is the selected tab. Selecting a tab moves its index to
 * the top, so the index stack keeps tabs in the order they were last visited.
 */
package app.navigation

import fragment.FragmentTagEntry
import java.util.Stack

class FragmentStackState(
    val fragmentTagStack: MutableList<Stack<FragmentTagEntry>> = mutableListOf(),
    val tabIndexStack: Stack<Int> = Stack(),
) {
    /**
     * Keeps each index only once: selecting 2 when the stack is [0, 2, 1] gives [0, 1, 2].
     */
    fun selectTabIndex(index: Int) {
        if (!tabIndexStack.contains(index)) {
            tabIndexStack.push(index)
        } else if (tabIndexStack.contains(index)) {
            tabIndexStack.remove(index)
            tabIndexStack.push(index)
        }
    }

    override fun toString(): String {
        return "FragmentStackState(fragmentTagStack=$fragmentTagStack, tabIndexStack=$tabIndexStack)"
    }


    /**
     * Throws EmptyStackException until a tab has been selected.
     */
    fun getSelectedTabIndex() = tabIndexStack.peek()

    /**
     * A tab holding one fragment, or none, counts as being at its root.
     */
    fun isSelectedTabRoot(): Boolean = fragmentTagStack[getSelectedTabIndex()].size <= 1

    fun getTopFragmentEntry(): FragmentTagEntry? {
        val currentTabStack = fragmentTagStack[getSelectedTabIndex()]
        return if (currentTabStack.isEmpty()) null else currentTabStack.peek()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is FragmentStackState) return false

        if (fragmentTagStack != other.fragmentTagStack) return false
        if (tabIndexStack != other.tabIndexStack) return false

        return true
    }

    override fun hashCode(): Int {
        var result = fragmentTagStack.hashCode()
        result = 31 * result + tabIndexStack.hashCode()
        return result
    }
}
