/*
 * Shows app entries given as JSONObjects in a vertical list, with a name, a description and an
 * icon loaded by Glide. The holder binds by position from the adapter's items, and a tap goes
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
import download.video.tiktok.nowatermark.tiktokdownloader.databinding.ListItemFamilyAppsBinding
import org.json.JSONObject

class FamilyAppsListItemAdapter(private val activity: AppCompatActivity, private val items: List<JSONObject>, private val listener: OnItemClickListener) : RecyclerView.Adapter<BaseItemHolder>(){

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: BaseItemHolder, position: Int) {
        var holder = holder as FamilyAppsItemHolder
        holder.bind(position)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseItemHolder {
        val binding = ListItemFamilyAppsBinding.inflate(
            LayoutInflater.from(parent.context), parent, false
        )
        return FamilyAppsItemHolder(binding)
    }

    interface OnItemClickListener {
        fun onItemClick(item: JSONObject, position: Int)
    }

    inner class FamilyAppsItemHolder(val binding: ListItemFamilyAppsBinding) : BaseItemHolder(binding.root) {
        fun bind(position: Int) {
            val item = items[position]

            // optString falls back to "Unknown" or an empty string, so a missing name or
            // description does not throw; "image_url" below is read with getString and throws
            // JSONException when absent.
            binding.textViewName.text = item.optString("name", "Unknown")
            binding.textViewDescription.text = item.optString("description", "")

            Glide.with(activity.applicationContext)
                .load(item.getString("image_url"))
                .placeholder(R.drawable.ic_launcher)
                .into(binding.imageViewIcon)

            binding.root.setOnClickListener { this@FamilyAppsListItemAdapter.onRootClick(item, position, it) }
        }
    }

    private fun onRootClick(file: JSONObject, position: Int, v: View) {
        listener.onItemClick(file, position)
    }
}
