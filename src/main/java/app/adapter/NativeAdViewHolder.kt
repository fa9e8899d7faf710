/*
 * Holds an inflated native ad row; adapters refill its itemView when binding.
 */
package app.adapter

import android.view.View

class NativeAdViewHolder(view: View) : BaseViewHolder(view)
