/*
 * Shows a horizontal strip of users, each with a profile photo and username read from the item's
 * "user" object. There are no ad rows, so every position maps straight to items and every holder
 * is a StoryViewHolder. A layout missing a required child view raises a NullPointerException
 * naming the first one absent.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import org.json.JSONObject
import download.video.tiktok.nowatermark.tiktokdownloader.R
import androidx.viewbinding.ViewBindings
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemInstaStoryHorizontalBinding

class StoryAdapter(
    val activity: AppCompatActivity,
    val items: List<JSONObject>,
    val listener: StoryClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * A fun interface, so callers may pass a lambda.
     */
    fun interface StoryClickListener {
        fun onStoryClick(item: JSONObject)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.list_item_insta_story_horizontal, parent, false)
        // Holds the ID reported when a required child view is missing
        var missingId = R.id.imageViewIcon
        // missingId is set to the next ID before each lookup, so the thrown message names the
        // first view that was not found.
        val imageViewIcon = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.imageViewIcon)
        if (imageViewIcon != null) {
            missingId = R.id.textViewLabel
            val textViewLabel = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.textViewLabel)
            if (textViewLabel != null) {
                // The root must be a ConstraintLayout, or this cast throws ClassCastException.
                val binding = ListItemInstaStoryHorizontalBinding(view as ConstraintLayout, imageViewIcon, textViewLabel)
                return StoryViewHolder(binding, this)
            }
        }
        throw NullPointerException(
            "Missing required view with ID: " + view.resources.getResourceName(missingId)
        )
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        // The cast holds because onCreateViewHolder only ever returns StoryViewHolder.
        holder as StoryViewHolder
        val item = items[position]

        (holder.binding.textViewLabel as AppCompatTextView).text = item
            .getJSONObject("user").getString("username")

        // getString throws JSONException when user or profile_pic_url is missing; the placeholder
        // shows while the image loads.
        Glide.with(holder.adapter.activity.applicationContext)
            .load(
                item.getJSONObject("user").getString(
                    "profile_pic_url")
            )
            .placeholder(R.drawable.ic_thumbnail_placeholder)
            .into(holder.binding.imageViewIcon as ShapeableImageView)


        holder.binding.root.setOnClickListener(
            ClickListener(this, item, position, 6)
        )

    }


    /**
     * Keeps the binding and the adapter, whose activity's application context is used for Glide.
     */
    class StoryViewHolder : BaseViewHolder {
        val binding: ListItemInstaStoryHorizontalBinding
        val adapter: StoryAdapter

        companion object {
            const val typeCode = 0
        }

        constructor(binding: ListItemInstaStoryHorizontalBinding, adapter: StoryAdapter) : super(binding.root) {
            this.binding = binding
            this.adapter = adapter
        }
    }

}
