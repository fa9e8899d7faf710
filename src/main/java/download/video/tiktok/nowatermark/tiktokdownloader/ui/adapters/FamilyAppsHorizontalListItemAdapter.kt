/*
 * Shows app entries given as JSONObjects in a horizontal list, each with a short name and an icon
 * loaded by Glide. The holder binds by position from the adapter's items, and a tap is sent
 * through the adapter's private onRootClick to the OnItemClickListener.
 */
package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import download.video.tiktok.nowatermark.tiktokdownloader.R
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemFamilyAppsHorizontalBinding
import org.json.JSONObject

class FamilyAppsHorizontalListItemAdapter(private val activity: AppCompatActivity, private val items: List<JSONObject>, private val listener: OnItemClickListener) : RecyclerView.Adapter<BaseItemHolder>(){

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        var holder = holder as FamilyAppsHorizontalItemHolder
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        val binding = ListItemFamilyAppsHorizontalBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return FamilyAppsHorizontalItemHolder(binding)
    }

    interface OnItemClickListener {
        fun onItemClick(item: JSONObject, position: Int)
    }

    inner class FamilyAppsHorizontalItemHolder(val binding: ListItemFamilyAppsHorizontalBinding) : BaseItemHolder(binding.root) {
        fun bind(position: Int) {
            val item = items[position]

            // getString throws JSONException when "short_name" is missing, unlike the defaults
            // used by the vertical adapter.
            binding.textViewName.text = item.getString("short_name")

            // Loads the icon as a bitmap cropped to fill the view, showing the launcher icon until
            // the load finishes.
            Glide.with(activity.applicationContext)
                .asBitmap()
                .load(item.getString("image_url"))
                .placeholder(R.drawable.ic_launcher)
                .centerCrop()
                .into(binding.imageViewIcon)

            // The qualified this is needed so the inner holder can call the adapter's private
            // onRootClick.
            binding.root.setOnClickListener { this@FamilyAppsHorizontalListItemAdapter.onRootClick(item, position, it) }
        }
    }

    private fun onRootClick(file: JSONObject, position: Int, v: View) {
        listener.onItemClick(file, position)
    }
}
