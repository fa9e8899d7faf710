/*
 * Shows JSON favorites in a RecyclerView. onCreateViewHolder inflates the row layout and binds its
 * four child views by id, throwing if one is missing. onBindViewHolder then fills the row from an
 * item's short_name, image_url and url fields. A tap hands that item's JSONObject to the listener
 * given at construction.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import download.video.tiktok.nowatermark.tiktokdownloader.R
import org.json.JSONObject
import app.databinding.ListItemWebBrowserHomeFavoriteBinding as ActivityPreferencesBinding

class FavoritesAdapter(
    val activity: androidx.appcompat.app.AppCompatActivity,
    val items: List<JSONObject>,
    val listener: OnItemClickListener,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_web_browser_home_favorite, parent, false)
        // Id of the child view looked up last, reported when it is missing.
        var missingId = R.id.cardViewItemImage
        // The lookups are nested, so the first missing view ends the chain. A view that is found
        // but has the wrong type, or a root that is not a ConstraintLayout, throws
        // ClassCastException instead.
        val cardViewItemImage = androidx.viewbinding.ViewBindings.findChildViewById<View>(view, R.id.cardViewItemImage) as MaterialCardView?
        if (cardViewItemImage != null) {
            missingId = R.id.imageViewAdBadge
            val imageViewAdBadge = androidx.viewbinding.ViewBindings.findChildViewById<View>(view, R.id.imageViewAdBadge) as AppCompatTextView?
            if (imageViewAdBadge != null) {
                missingId = R.id.imageViewIcon
                val imageViewIcon = androidx.viewbinding.ViewBindings.findChildViewById<View>(view, R.id.imageViewIcon) as AppCompatImageView?
                if (imageViewIcon != null) {
                    missingId = R.id.textViewName
                    val textViewName = androidx.viewbinding.ViewBindings.findChildViewById<View>(view, R.id.textViewName) as AppCompatTextView?
                    if (textViewName != null) {
                        val binding = ActivityPreferencesBinding(
                            view as ConstraintLayout,
                            cardViewItemImage,
                            imageViewAdBadge,
                            imageViewIcon,
                            textViewName,
                            7,
                        )
                        return FavoriteViewHolder(binding)
                    }
                }
            }
        }
        throw NullPointerException(
            "Missing required view with ID: ".plus(view.resources.getResourceName(missingId))
        )
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only FavoriteViewHolder is created here, so this cast holds; any other holder type would
        // throw.
        holder as FavoriteViewHolder
        // getString throws JSONException when a key is absent, so every item needs short_name,
        // image_url and url.
        items[position].let { item ->
            (holder.binding.textViewName as AppCompatTextView).text = item.getString("short_name")
            // Glide is tied to the application context rather than the activity, and the
            // placeholder shows until the image loads.
            com.bumptech.glide.Glide.with(activity.applicationContext)
                .asDrawable()
                .load(item.getString("image_url"))
                .placeholder(R.drawable.ic_thumbnail_placeholder)
                .centerCrop()
                .into(holder.binding.imageViewIcon as AppCompatImageView)

            (holder.binding.imageViewAdBadge as AppCompatTextView).visibility = View.GONE
            // The badge is reset to GONE first because holders are recycled. Only the __app_ad__
            // url makes it visible again.
            if (item.getString("url") == "__app_ad__") {
                (holder.binding.imageViewAdBadge as AppCompatTextView).visibility = View.VISIBLE
            }

            // The listener is replaced on each bind, so it always reports the item this row
            // currently shows.
            holder.binding.root.setOnClickListener {
                listener.onItemClick(item)
            }
        }
    }

    override fun getItemCount(): Int = items.size

    /**
     * This is a fun interface, so callers may pass a lambda.
     */
    fun interface OnItemClickListener {
        fun onItemClick(item: JSONObject)
    }

    inner class FavoriteViewHolder(val binding: ActivityPreferencesBinding) :
        BaseViewHolder(binding.root)
}
