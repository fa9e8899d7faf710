// Stand-in for pt.tornelas:segmentedprogressbar (not served here): the story bar with the members
// the story viewer calls. One segment per item; the current one fills over timePerSegmentMs.
package pt.tornelas.segmentedprogressbar

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

interface SegmentedProgressBarListener {
    fun onPage(oldPageIndex: Int, newPageIndex: Int)
    fun onFinished()
}

class SegmentedProgressBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs), Runnable {

    var segmentCount = 1
        set(value) { field = value; reset() }
    var timePerSegmentMs = 5000L
    var listener: SegmentedProgressBarListener? = null

    /** The shown segment and how far (0..1) it has filled. */
    var selectedIndex = 0
        private set
    var progress = 0f
        private set
    var isRunning = false
        private set

    private val tickMs = 16L
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    fun start() {
        pause()
        isRunning = true
        postDelayed(this, tickMs)
    }

    fun pause() {
        isRunning = false
        removeCallbacks(this)
    }

    fun reset() {
        pause()
        selectedIndex = 0
        progress = 0f
        invalidate()
    }

    fun next() = setPosition(selectedIndex + 1)

    fun previous() = setPosition(selectedIndex - 1)

    /** Moves to a segment and tells the listener; past the last one the bar is finished. */
    fun setPosition(position: Int) {
        val old = selectedIndex
        progress = 0f
        if (position >= segmentCount) {
            pause()
            progress = 1f
            invalidate()
            listener?.onFinished()
            return
        }
        selectedIndex = position.coerceAtLeast(0)
        invalidate()
        listener?.onPage(old, selectedIndex)
    }

    override fun run() {
        if (!isRunning) return
        progress += tickMs.toFloat() / timePerSegmentMs.coerceAtLeast(1L)
        invalidate()
        if (progress >= 1f) next()
        if (isRunning) {
            removeCallbacks(this)
            postDelayed(this, tickMs)
        }
    }

    /**
     * Colors and the 4-pixel gap are fixed here, and attrs only reach View. In the library,
     * segment colors and margins come from its XML attributes.
     */
    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val gap = 4f
        val w = (width - gap * (segmentCount - 1)) / segmentCount.coerceAtLeast(1)
        for (i in 0 until segmentCount) {
            val left = i * (w + gap)
            paint.color = Color.argb(100, 255, 255, 255)
            canvas.drawRect(left, 0f, left + w, height.toFloat(), paint)
            val fill = if (i < selectedIndex) 1f else if (i == selectedIndex) progress else 0f
            paint.color = Color.WHITE
            canvas.drawRect(left, 0f, left + w * fill, height.toFloat(), paint)
        }
    }
}
