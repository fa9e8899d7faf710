package app.adapter

import android.view.View
import org.json.JSONObject

/**
 * The adapters' row click: kind 5 hands the item to InstaUserAdapter's listener, kind 6 to
 * StoryAdapter's.
 */
class ClickListener(
    private val owner: Any,
    private val item: Any?,
    private val position: Int,
    private val kind: Int
) : View.OnClickListener {

    override fun onClick(v: View?) {
        when (kind) {
            5 -> (owner as InstaUserAdapter).listener.onUserClick(item as JSONObject)
            6 -> (owner as StoryAdapter).listener.onStoryClick(item as JSONObject)
        }
    }
}
