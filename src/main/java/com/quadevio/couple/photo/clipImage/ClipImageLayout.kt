/*
 * A crop view: a centred frame sized from the view and a height-to-width ratio, with the bitmap
 * drawn through one Matrix that drags and pinches edit in place. Frame and matrix are rebuilt
 * whenever the size, ratio or bitmap changes, and that rebuild resets the image to cover the
 * frame. clip() maps the frame back through the inverse matrix to bitmap pixels and copies that
 * region. Drawing shades everything outside the frame and strokes its border.
 */
package com.quadevio.couple.photo.clipImage

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Crop view: a frame (height = width x scale) in the middle, the image under it moved by dragging and
 * zoomed by pinching; clip() cuts out what the frame shows.
 */
class ClipImageLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    /**
     * Null until setImageBitmap is called; clip() throws while it is null.
     */
    private var bitmap: Bitmap? = null
    /**
     * Frame height per unit of width; 1.0 gives a square frame.
     */
    private var heightWidthScale = 1.0
    /**
     * Maps bitmap pixels to view coordinates; drags post translations and pinches post scales onto
     * it, so it builds up every gesture since the last reset.
     */
    private val imageMatrix = Matrix()
    /**
     * The crop rectangle in view coordinates, empty until the view has a size.
     */
    private val frame = RectF()
    private val padding = 20 * resources.displayMetrics.density
    private val bitmapPaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val shadePaint = Paint().apply { color = 0x99000000.toInt() }
    private val framePaint = Paint().apply {
        color = Color.WHITE
        style = Paint.Style.STROKE
        strokeWidth = 2 * resources.displayMetrics.density
    }
    /**
     * The last pointer position, so each move translates only by the distance since the previous
     * event.
     */
    private var lastX = 0f
    private var lastY = 0f
    private val scaleDetector = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Scaling about the focus point keeps the spot between the fingers fixed on screen.
            imageMatrix.postScale(detector.scaleFactor, detector.scaleFactor, detector.focusX, detector.focusY)
            invalidate()
            return true
        }
    })

    fun setHeightWidthScale(scale: Double) {
        heightWidthScale = scale
        updateFrame()
        // resetImage must follow updateFrame, because the covering scale is computed from the new
        // frame.
        resetImage()
    }

    fun setImageBitmap(bitmap: Bitmap?) {
        this.bitmap = bitmap
        resetImage()
    }

    /** Back to the frame of [scale] and the image as first shown. */
    fun rollBack(scale: Float) {
        // Any gestures are discarded, since setting the ratio also resets the matrix.
        setHeightWidthScale(scale.toDouble())
    }

    /** The part of the image inside the frame, at the image's own resolution. */
    fun clip(): Bitmap {
        val source = checkNotNull(bitmap) { "ClipImageLayout: no image to clip" }
        val inverse = Matrix()
        imageMatrix.invert(inverse)
        val area = RectF(frame)
        // The frame's bounds now in bitmap pixels; at a 2x scale a 100px-wide frame covers 50
        // bitmap pixels.
        inverse.mapRect(area)
        // Clamping keeps the region inside the bitmap and at least 1x1, even when the image was
        // dragged off the frame.
        val left = area.left.roundToInt().coerceIn(0, source.width - 1)
        val top = area.top.roundToInt().coerceIn(0, source.height - 1)
        val right = area.right.roundToInt().coerceIn(left + 1, source.width)
        val bottom = area.bottom.roundToInt().coerceIn(top + 1, source.height)
        return Bitmap.createBitmap(source, left, top, right - left, bottom - top)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        updateFrame()
        resetImage()
    }

    private fun updateFrame() {
        // Before layout the size is zero and the frame is left as it is; onSizeChanged calls this
        // again later.
        if (width == 0 || height == 0) return
        var frameWidth = width - 2 * padding
        var frameHeight = (frameWidth * heightWidthScale).toFloat()
        // A tall ratio is limited by height: a 1000x800 view with 50px padding and ratio 2 would
        // need 1800, so the height becomes 700 and the width 350.
        if (frameHeight > height - 2 * padding) {
            frameHeight = height - 2 * padding
            frameWidth = (frameHeight / heightWidthScale).toFloat()
        }
        val left = (width - frameWidth) / 2
        val top = (height - frameHeight) / 2
        frame.set(left, top, left + frameWidth, top + frameHeight)
    }

    /** The image covers the frame, centred on it. */
    private fun resetImage() {
        val source = bitmap
        imageMatrix.reset()
        if (source != null && !frame.isEmpty) {
            // The larger scale makes the image cover the whole frame and crops the other axis; a
            // 2000x1000 bitmap in a 500x500 frame scales by 0.5 to 1000x500.
            val scale = max(frame.width() / source.width, frame.height() / source.height)
            imageMatrix.postScale(scale, scale)
            imageMatrix.postTranslate(
                frame.centerX() - source.width * scale / 2,
                frame.centerY() - source.height * scale / 2
            )
        }
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        bitmap?.let { canvas.drawBitmap(it, imageMatrix, bitmapPaint) }
        val w = width.toFloat()
        val h = height.toFloat()
        // Four strips around the frame shade the outside and leave the frame itself clear.
        canvas.drawRect(0f, 0f, w, frame.top, shadePaint)
        canvas.drawRect(0f, frame.bottom, w, h, shadePaint)
        canvas.drawRect(0f, frame.top, frame.left, frame.bottom, shadePaint)
        canvas.drawRect(frame.right, frame.top, w, frame.bottom, shadePaint)
        canvas.drawRect(frame, framePaint)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Every event goes to the scale detector first so it can follow pinches, even when the
        // move branch below ignores the event.
        scaleDetector.onTouchEvent(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                lastX = event.x
                lastY = event.y
            }
            // Panning pauses during a pinch so the two gestures do not both move the image.
            MotionEvent.ACTION_MOVE -> if (event.pointerCount == 1 && !scaleDetector.isInProgress) {
                imageMatrix.postTranslate(event.x - lastX, event.y - lastY)
                lastX = event.x
                lastY = event.y
                invalidate()
            }
            MotionEvent.ACTION_POINTER_UP -> {
                // When a finger lifts, the anchor moves to a finger that stays down, so the next
                // move does not jump.
                val index = if (event.actionIndex == 0) 1 else 0
                lastX = event.getX(index)
                lastY = event.getY(index)
            }
        }
        // Consumes every event so the view keeps receiving the rest of the gesture.
        return true
    }
}
