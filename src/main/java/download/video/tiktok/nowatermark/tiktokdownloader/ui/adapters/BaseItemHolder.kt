package download.video.tiktok.nowatermark.tiktokdownloader.ui.adapters

import android.view.View
import androidx.recyclerview.widget.RecyclerView

// Base ViewHolder for RecyclerView items
open class BaseItemHolder(v: View) : RecyclerView.ViewHolder(v)
