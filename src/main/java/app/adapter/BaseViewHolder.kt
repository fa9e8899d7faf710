/*
 * Open RecyclerView holder with no added members, extended by FavoriteViewHolder.
 */
package app.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

open class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

}
