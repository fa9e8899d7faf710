/*
 * Lists user entries parsed from JSON, with native ad rows at the positions listed in nativeAds.
 * Each user row reads the nested "user" object for name, username, photo URL and
 * latest_reel_media, and outlines the photo when that value is positive. Ad rows are cleared and
 * refilled through AppConfig.showNativeAd on each bind. User rows index items directly by
 * position, and the item count equals items.size.
 */
package app.adapter

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.Barrier
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.android.material.imageview.ShapeableImageView
import org.json.JSONObject
import app.config.AppConfig
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemInstaUserBinding
import app.download.utils.ViewUtils
import androidx.viewbinding.ViewBindings

class InstaUserAdapter(
    val activity: AppCompatActivity,
    val items: List<JSONObject>,
    val listener: UserClickListener
) : RecyclerView.Adapter<BaseViewHolder>() {

    /**
     * Ad rows keyed by adapter position; when one position appears more than once, the first
     * entry's size is used.
     */
    val nativeAds = ArrayList<NativeAdInfo>()

    /**
     * Being a fun interface, it can be supplied as a Kotlin lambda.
     */
    fun interface UserClickListener {
        fun onUserClick(item: JSONObject)
    }

    override fun getItemViewType(position: Int): Int {
        // Check if this position is a native ad placeholder
        val nativeAdPositions = nativeAds.map { it.position }

        // Positions not listed in nativeAds are user rows.
        return if (position in nativeAdPositions) {
            ViewType.NATIVE_AD.value
        } else {
            ViewType.NORMAL.value
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        if (viewType == ViewType.NATIVE_AD.value) {
            // The result must be a RelativeLayout, because onBindViewHolder casts the ad holder's
            // itemView to one.
            val view = ViewUtils.inflateNativeAdView(parent)
            return NativeAdViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.list_item_insta_user, parent, false)
            // Holds the ID reported when a required child view is missing
            var missingId = R.id.imageBarrier
            // missingId is advanced before each lookup, so the exception names the first absent
            // view, starting with the barrier.
            val barrier = ViewBindings.findChildViewById<Barrier>(view, R.id.imageBarrier)
            if (barrier != null) {
                missingId = R.id.imageViewPhoto
                val imageViewPhoto = ViewBindings.findChildViewById<ShapeableImageView>(view, R.id.imageViewPhoto)
                if (imageViewPhoto != null) {
                    missingId = R.id.textViewDescription
                    val textViewDescription =
                        ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.textViewDescription)
                    if (textViewDescription != null) {
                        missingId = R.id.textViewTitle
                        val textViewTitle = ViewBindings.findChildViewById<AppCompatTextView>(view, R.id.textViewTitle)
                        if (textViewTitle != null) {
                            // Requires a ConstraintLayout root; any other root type fails the cast
                            // with ClassCastException.
                            val binding = ListItemInstaUserBinding(
                                view as ConstraintLayout,
                                barrier,
                                imageViewPhoto,
                                textViewDescription,
                                textViewTitle
                            )
                            return UserViewHolder(binding, this)
                        }
                    }
                }
            }
            // Reached only when one of the lookups came back null.
            throw NullPointerException(
                "Missing required view with ID: " + view.resources.getResourceName(missingId)
            )
        }
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
        if (getItemViewType(position) == ViewType.NATIVE_AD.value) {
            val relativeLayout = holder.itemView as RelativeLayout
            // A recycled ad holder may still hold an earlier ad, so the container is emptied
            // before a new one is shown.
            relativeLayout.removeAllViews()

            val adSize = nativeAds
                .filter { it.position == position }
                .firstOrNull()?.adSize ?: "small"

            AppConfig.showNativeAd(activity, holder.itemView as ViewGroup, adSize = adSize)
        } else {
            holder as UserViewHolder
            // The adapter position is used directly as the index into items.
            val item = items[position]

            (holder.binding.textViewTitle as AppCompatTextView).text = item
                .getJSONObject("user").getString("full_name")

            (holder.binding.textViewDescription as AppCompatTextView).text = item
                .getJSONObject("user").getString("username")

            // optInt falls back to 0 when the key is absent, so such a user gets no outline; the
            // getJSONObject and getString calls above throw JSONException when their keys are
            // missing.
            val hasStory = item.getJSONObject("user")
                .optInt("latest_reel_media", 0) > 0

            // Both branches set strokeWidth because holders are recycled; without the else, a row
            // reused after a user with a story would keep the outline.
            if (hasStory) {
                (holder.binding.imageViewPhoto as ShapeableImageView).strokeWidth = holder.adapter.activity
                    .applicationContext.resources
                    .getDimension(R.dimen.space2)

            } else {
                (holder.binding.imageViewPhoto as ShapeableImageView).strokeWidth = 0F

            }

            // Glide gets the application context and shows ic_thumbnail_placeholder until
            // profile_pic_url loads.
            Glide.with(holder.adapter.activity.applicationContext)
                .load(
                    item.getJSONObject("user")
                        .getString("profile_pic_url")
                )
                .placeholder(R.drawable.ic_thumbnail_placeholder)
                .into(holder.binding.imageViewPhoto as ShapeableImageView)

            // The whole row is clickable; the ClickListener gets the adapter, the JSON item and
            // its position.
            holder.binding.root.setOnClickListener(
                ClickListener(this, item, position, 5)
            )

        }
    }

    /**
     * Holds the binding and the owning adapter, whose activity supplies resources and the Glide
     * context during binding.
     */
    class UserViewHolder : BaseViewHolder {
        val binding: ListItemInstaUserBinding
        val adapter: InstaUserAdapter
        companion object {
            const val typeCode = 0
        }

        constructor(binding: ListItemInstaUserBinding, adapter: InstaUserAdapter) : super(binding.root) {
            this.binding = binding
            this.adapter = adapter
        }
    }

}
