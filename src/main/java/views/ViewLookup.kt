package views

import android.view.View

/**
 * Finds a view of a layout by id. An id written in camel case (textViewEmpty) also finds the view
 * that the layout names in snake case (text_view_empty).
 */
object ViewLookup {
    fun findChild(root: View, id: Int): View? {
        root.findViewById<View>(id)?.let { return it }
        val res = root.resources
        val name = try { res.getResourceEntryName(id) } catch (e: Exception) { return null }
        val snake = name.replace(Regex("([a-z0-9])([A-Z])"), "$1_$2").lowercase()
        val other = res.getIdentifier(snake, "id", res.getResourcePackageName(id))
        return if (other != 0 && other != id) root.findViewById(other) else null
    }
}
