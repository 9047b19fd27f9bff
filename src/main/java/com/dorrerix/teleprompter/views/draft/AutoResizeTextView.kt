package com.dorrerix.teleprompter.views.draft

import android.content.Context
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import kotlin.math.max
import kotlin.math.min

/**
 * A [TextView] that will shrink its child text so that it all fits in the
 * view.
 */
class AutoResizeTextView
@JvmOverloads
constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AppCompatTextView(context, attrs, defStyle) {
    private var lineSpacingMult = 1.0f
    private var lineSpacingAdd = 0.0f

    /**
     * Interface to listen for a resize on this view.
     */
    interface OnResizeListener {
        /**
         * Notifies that the view was resized.
         *
         * @param view        View instance that has been resized
         * @param oldSize     Old text size before change
         * @param newSize     New text size after change
         */
        fun onResize(view: TextView, oldSize: Float, newSize: Float)
    }

    /**
     * Backing value of [maxTextSize], written directly when the size is reset.
     */
    private var maxSize = 0f

    /**
     * The upper limit for the text size in pixels; not applied when not positive.
     */
    var maxTextSize: Float
        get() = maxSize
        /**
         * Sets the upper limit for the text size in pixels.
         *
         * @param size         The raw size in pixels.
         */
        set(size) {
            maxSize = size
            requestLayout()
            invalidate()
        }

    /**
     * The smallest text size this view will resize to.
     */
    var minTextSize = 20.0f
        /**
         * Sets the minimum text size for this view.
         *
         * @param min The minimum size to use for this view.
         */
        set(min) {
            field = min
            requestLayout()
            invalidate()
        }

    /**
     * Whether the text is truncated with an ellipsis when it still does not
     * fit at the minimum text size.
     */
    var addEllipsis = true

    /**
     * The listener for resize notifications.
     */
    private var resizeListener: OnResizeListener? = null

    /**
     * Whether the text has to be resized on the next layout pass.
     */
    private var needsResize = false

    private var initialTextSize = textSize

    private fun measureTextHeight(
        source: CharSequence,
        paint: TextPaint,
        width: Int,
        textSize: Float
    ): Int {
        // Measures with a copy so the view's own paint keeps its size while candidate sizes are
        // tried.
        val workPaint = TextPaint(paint).apply {
            this.textSize = textSize
        }
        val layout = StaticLayout(source, workPaint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, true)
        return layout.height
    }

    private fun resetTextSize() {
        if (initialTextSize > 0) {
            // Calls super so the overrides below do not change initialTextSize, and the maximum
            // follows the restored size.
            super.setTextSize(TypedValue.COMPLEX_UNIT_PX, initialTextSize)
            maxSize = initialTextSize
        }
    }

    /**
     * Resize the text size with default width and height
     */
    private fun resizeText(width: Int, height: Int) {
        val currentText: CharSequence? = text
        // Nothing is resized when the view has no area or no text, so the current size stays in
        // place.
        if (currentText.isNullOrEmpty() || height <= 0 || width <= 0 || initialTextSize == 0f) return
        // Get the text view's raw text
        val originalText = if (transformationMethod != null) {
            transformationMethod.getTransformation(currentText, this)
        } else {
            currentText
        }
        val originalPaint = this.paint
        val oldTextSize = originalPaint.textSize
        // A maximum that is not positive is ignored, and the start size is the initial size.
        var startTextSize: Float = if (maxTextSize > 0) {
            min(initialTextSize, maxTextSize)
        } else {
            initialTextSize
        }
        var originalTextHeight = measureTextHeight(originalText, originalPaint, width, startTextSize)

        // Shrinks in 2px steps, clamped to minTextSize; for example a start of 31 with a minimum
        // of 20 tries 31, 29, …, 21, then 20.
        while (originalTextHeight > height && startTextSize > minTextSize) {
            startTextSize = max(startTextSize - 2, minTextSize)
            originalTextHeight = measureTextHeight(originalText, originalPaint, width, startTextSize)
        }

        // Truncation only runs once the minimum size is reached and the text is still taller than
        // the available height.
        if (addEllipsis && startTextSize == minTextSize && originalTextHeight > height) {
            val textPaint = TextPaint(originalPaint).apply { textSize = startTextSize }
            val layout = StaticLayout(originalText, textPaint, width, Layout.Alignment.ALIGN_NORMAL, lineSpacingMult, lineSpacingAdd, false)
            if (layout.lineCount > 0) {
                // Last line that fully fits into the available height
                var lastLine = layout.getLineForVertical(height) - 1
                // If not even the first line fits, the text is cleared.
                if (lastLine < 0) {
                    setText("")
                } else {
                    val start = layout.getLineStart(lastLine)
                    var end = layout.getLineEnd(lastLine)
                    var lineWidth = layout.getLineWidth(lastLine)
                    val ellipseWidth = textPaint.measureText(ellipsis)
                    // Drops one character from the line end per pass until the line plus the
                    // ellipsis fits the width.
                    while (width < lineWidth + ellipseWidth) {
                        lineWidth = textPaint.measureText(originalText.subSequence(start, --end + 1).toString())
                    }
                    setText(originalText.subSequence(0, end).toString() + ellipsis)
                }
            }
        }
        // Apply the computed size and restore the line spacing. Calls super so initialTextSize
        // keeps the size to grow back to.
        super.setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize)
        setLineSpacing(lineSpacingAdd, lineSpacingMult)
        // Notify the listener if registered
        resizeListener?.onResize(this, oldTextSize, startTextSize)
        // Reset force resize flag
        needsResize = false
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        // Resize when the bounds changed or a resize was requested
        if (changed || needsResize) {
            // Uses compound padding so compound drawables and padding are not counted as text
            // area.
            val widthLimit: Int = right - left - compoundPaddingLeft - compoundPaddingRight
            val heightLimit: Int = bottom - top - compoundPaddingBottom - compoundPaddingTop
            resizeText(widthLimit, heightLimit)
        }
        // Resizing comes before super.onLayout so this pass lays out with the new size.
        super.onLayout(changed, left, top, right, bottom)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // A changed size requires a resize on the next layout pass
        if (w != oldw || h != oldh) {
            // Only flags the change; the resize happens in the following onLayout.
            needsResize = true
        }
    }

    override fun onTextChanged(text: CharSequence, start: Int, before: Int, after: Int) {
        // Start again from the initial text size and resize on the next layout pass
        needsResize = true
        resetTextSize()
    }

    override fun setLineSpacing(add: Float, mult: Float) {
        super.setLineSpacing(add, mult)
        lineSpacingMult = mult
        lineSpacingAdd = add
    }

    fun setOnResizeListener(listener: OnResizeListener?) {
        resizeListener = listener
    }

    override fun setTextSize(size: Float) {
        super.setTextSize(size)
        // Records the size in pixels after unit conversion as the starting point for later
        // resizing.
        initialTextSize = textSize
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        initialTextSize = textSize
    }

    companion object {
        private const val ellipsis: String = "..."
    }
}
