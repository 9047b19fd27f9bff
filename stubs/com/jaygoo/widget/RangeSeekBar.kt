// Stand-in for Jay-Goo RangeSeekBar's com.jaygoo.widget.RangeSeekBar (JitPack only): a small
// single-thumb slider. Its range comes from the layout attributes app:rsb_min / app:rsb_max
// (res/values/libstubs.xml); dragging reports through OnRangeChangedListener.
package com.jaygoo.widget

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import com.dorrerix.teleprompter.R

class RangeSeekBar @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * This stub has only this left thumb and always acts as a single-thumb bar, whereas the
     * library's RangeSeekBar also keeps a right thumb for its range mode.
     */
    val leftSeekBar = SeekBar()

    private val minValue: Float
    private val maxValue: Float
    private var listener: OnRangeChangedListener? = null

    private val density = resources.displayMetrics.density
    private val thumbRadius = 10 * density
    private val trackPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFFD8D8D8.toInt()
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
    }
    private val progressPaint = Paint(trackPaint).apply { color = 0xFF3F7CFF.toInt() }
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFFFFFFF.toInt() }
    private val thumbEdgePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF3F7CFF.toInt()
        style = Paint.Style.STROKE
        strokeWidth = 2 * density
    }

    init {
        // Only rsb_min and rsb_max are read in this stub, and its colors and sizes are fixed in
        // the fields above; the library also reads the mode, progress colors and other rsb_
        // attributes from the layout.
        val a = context.obtainStyledAttributes(attrs, R.styleable.RangeSeekBar, defStyleAttr, 0)
        minValue = a.getFloat(R.styleable.RangeSeekBar_rsb_min, 0f)
        maxValue = a.getFloat(R.styleable.RangeSeekBar_rsb_max, 100f)
        a.recycle()
        leftSeekBar.progress = minValue
    }

    fun setOnRangeChangedListener(listener: OnRangeChangedListener?) {
        this.listener = listener
    }

    /** Moves the thumb to value (kept within the range) and reports it as not from the user. */
    fun setProgress(value: Float) {
        leftSeekBar.progress = value.coerceIn(minValue, maxValue)
        invalidate()
        listener?.onRangeChanged(this, leftSeekBar.progress, leftSeekBar.progress, false)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val wanted = (2 * thumbRadius + 2 * density).toInt() + paddingTop + paddingBottom
        setMeasuredDimension(
            getDefaultSize(suggestedMinimumWidth, widthMeasureSpec),
            resolveSize(wanted, heightMeasureSpec)
        )
    }

    private val trackStart get() = paddingLeft + thumbRadius
    private val trackEnd get() = width - paddingRight - thumbRadius

    override fun onDraw(canvas: Canvas) {
        val cy = paddingTop + (height - paddingTop - paddingBottom) / 2f
        val span = maxValue - minValue
        val fraction = if (span > 0) (leftSeekBar.progress - minValue) / span else 0f
        val thumbX = trackStart + (trackEnd - trackStart) * fraction
        canvas.drawLine(trackStart, cy, trackEnd, cy, trackPaint)
        canvas.drawLine(trackStart, cy, thumbX, cy, progressPaint)
        canvas.drawCircle(thumbX, cy, thumbRadius - density, thumbPaint)
        canvas.drawCircle(thumbX, cy, thumbRadius - density, thumbEdgePaint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!isEnabled) return false
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                parent?.requestDisallowInterceptTouchEvent(true)
                isPressed = true
                listener?.onStartTrackingTouch(this, true)
                moveTo(event.x)
            }
            MotionEvent.ACTION_MOVE -> moveTo(event.x)
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                if (event.actionMasked == MotionEvent.ACTION_UP) moveTo(event.x)
                isPressed = false
                parent?.requestDisallowInterceptTouchEvent(false)
                listener?.onStopTrackingTouch(this, true)
            }
        }
        return true
    }

    private fun moveTo(x: Float) {
        val length = trackEnd - trackStart
        val fraction = if (length > 0) ((x - trackStart) / length).coerceIn(0f, 1f) else 0f
        val value = minValue + (maxValue - minValue) * fraction
        if (value != leftSeekBar.progress) {
            leftSeekBar.progress = value
            invalidate()
            listener?.onRangeChanged(this, value, value, true)
        }
    }
}
