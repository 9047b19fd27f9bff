/*
 * A draggable, scalable one-line subtitle box: a custom ViewGroup holding an outlined edit text
 * centred between four corner handle images. While selected and not editing it takes every touch
 * itself: a drag that starts on the bottom-right handle steps the scale up or down, a drag
 * anywhere else moves the box by translation, and a tap with little movement calls startEditing
 * and then replays a tap into the text so it takes focus. When the text loses focus, the
 * edit-finish listener gets the text and stopEditing hides the keyboard and restores the
 * translationY that startEditing saved. A global layout listener lifts the box above the keyboard
 * while editing.
 */
package com.dorrerix.teleprompter.views

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatImageView

import com.dorrerix.teleprompter.R

import com.dorrerix.base.utils.flipHorizontal
import com.dorrerix.base.utils.dp
import com.dorrerix.base.utils.sp
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.show

import com.dorrerix.logger.debugLog

import kotlin.math.sqrt

/**
 * Measures itself as the text size plus one handle size, so half a handle sticks out past each
 * side of the centred text; the handles are children, so scaleX and scaleY enlarge them along with
 * the text.
 */
class ResizableSubtitleView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) :
    ViewGroup(context, attrs) {
    /**
     * Raw screen position of the previous touch event; each MOVE takes its delta from here and
     * then overwrites it.
     */
    private var lastX: Float = 0f
    private var lastY: Float = 0f
    /**
     * Raw position of ACTION_DOWN, kept for the whole gesture so UP can decide whether it was a
     * tap.
     */
    private var downX: Float = 0f
    private var downY: Float = 0f
    /**
     * DOWN sets exactly one of moving and scaling; UP and CANCEL clear both.
     */
    private var moving: Boolean = false
    private var scaling: Boolean = false
    /**
     * True between startEditing and stopEditing; while true, touches reach the children and
     * adjustForKeyboard may lift the box.
     */
    private var editing: Boolean = false
    /**
     * Set only by setSelectedState; while false, onTouchEvent turns every event away.
     */
    private var selected: Boolean = false
    /**
     * Called with the current text each time the edit text loses focus, before stopEditing runs.
     */
    private var editFinishListener: ((text: String) -> Unit)? = null

    private val horizontalPadding = context.dp(R.dimen.resizable_padding_horizontal).toInt()
    private val verticalPadding = context.dp(R.dimen.resizable_padding_vertical).toInt()
    /**
     * Text size and stroke width at scale 1; on-screen size comes from scaleX and scaleY applied
     * on top of these.
     */
    private val baseTextSize = context.sp(R.dimen.resizable_text_size)
    private val baseStrokeWidth = context.sp(R.dimen.resizable_stroke_width)

    @SuppressLint("RtlHardcoded")
    private val editText = StrokeEditText(context).apply {
        setText("点击编辑字幕")
        setPadding(
            horizontalPadding,
            verticalPadding,
            horizontalPadding,
            verticalPadding
        )
        setTextColor(Color.WHITE)
        background = resources.getDrawable(R.drawable.resizable_solid_bg)
        typeface = Typeface.createFromAsset(context.assets, "font/Alibaba-PuHuiTi-Bold.ttf")
        setTextSize(baseTextSize)
        maxLines = 1
        isClickable = true
        isFocusable = true
        isFocusableInTouchMode = true
        includeFontPadding = false
        setSingleLine()
        onFocusChangeListener = OnFocusChangeListener { _, hasFocus ->
            debugLog("ResizableSubtitleView-----焦点：$hasFocus")
            // The listener must run before stopEditing so it receives the text the user typed
            // while editing was still on.
            if (!hasFocus) {//失去焦点
                editFinishListener?.invoke(this.text.toString())
                stopEditing()
            }
        }
    }
    /**
     * Of the four handles only this one reacts to touch, through isInBottomRightHandle; the others
     * are only drawn.
     */
    private val bottomRightHandle: AppCompatImageView = AppCompatImageView(context).apply {
        setImageResource(R.drawable.resizable_solid_handle)
        setBackgroundColor(Color.TRANSPARENT)
    }
    /**
     * The left-hand handles reuse the right-hand drawables, mirrored.
     */
    private val bottomLeftHandle: AppCompatImageView = AppCompatImageView(context).apply {
        setImageResource(R.drawable.resizable_solid_handle)
        setBackgroundColor(Color.TRANSPARENT)
        flipHorizontal()
    }
    private val topRightHandle: AppCompatImageView = AppCompatImageView(context).apply {
        setImageResource(R.drawable.resizable_solid_ring)
        setBackgroundColor(Color.TRANSPARENT)
    }
    private val topLeftHandle: AppCompatImageView = AppCompatImageView(context).apply {
        setImageResource(R.drawable.resizable_solid_ring)
        setBackgroundColor(Color.TRANSPARENT)
        flipHorizontal()
    }

    /**
     * Mirrors scaleX and scaleY. The drag path keeps it within minScale..maxScale; setScale stores
     * whatever value it is given.
     */
    private var scale: Float = 1f  // 初始缩放比例
    private val minScale: Float = 0.5f  // 最小缩放比例
    private val maxScale: Float = 3f  // 最大缩放比例
    /**
     * System touch slop in pixels; an UP closer than this to the DOWN point counts as a tap.
     */
    private val touchSlop: Int

    companion object {
        /**
         * Runs on every global layout of the tree. When the window's visible frame is more than
         * 15% shorter than the root view, the gap counts as keyboard height and the view is lifted
         * by that height less the bottom padding dimen. For example, root 2000 and visible 1200
         * give 800, which is over 300, so translationY = -(800 - padding). It lifts the view only
         * while its own text is edited and never puts it back down itself; stopEditing restores
         * savedTranslationY.
         */
        private fun adjustForKeyboard(view: ResizableSubtitleView) {
            // 这里的代码会在布局完成后执行
            val visibleFrame = Rect()
            view.rootView.getWindowVisibleDisplayFrame(visibleFrame)
            val screenHeight = view.rootView.height
            val keypadHeight =
                screenHeight - visibleFrame.height()  // visibleFrame.height() 会减去状态栏的高度，所以 keypadHeight 只是键盘的高度
            if (view.editing && (keypadHeight > screenHeight * 0.15)) {
                view.translationY =
                    -(keypadHeight - view.resources.getDimensionPixelOffset(R.dimen.rs_subtitle_root_padding_bottom)).toFloat()
            }
        }
    }

    init {
        val viewConfiguration = ViewConfiguration.get(context)
        // 获取滑动距离阈值
        touchSlop = viewConfiguration.scaledTouchSlop
        // Children draw in the order they are added, so the edit text goes first and the handles
        // draw over its corners.
        addView(editText)
        addView(bottomRightHandle)
        addView(topRightHandle)
        addView(topLeftHandle)
        addView(bottomLeftHandle)

        // Starts unselected, so the background and handles are hidden and touches are ignored
        // until setSelectedState(true).
        setSelectedState(false)
        // Checks keyboard height again after each layout pass of the tree.
        viewTreeObserver.addOnGlobalLayoutListener { adjustForKeyboard(this@ResizableSubtitleView) }
    }

    /**
     * The handles and the background are shown only while selected.
     */
    fun setSelectedState(status: Boolean) {
        if (status) {
            selected = true
            editText.background = resources.getDrawable(R.drawable.resizable_solid_bg)
            bottomRightHandle.show()
            topRightHandle.show()
            bottomLeftHandle.show()
            topLeftHandle.show()
        } else {
            selected = false
            editText.background = null
            bottomRightHandle.hide()
            topRightHandle.hide()
            bottomLeftHandle.hide()
            topLeftHandle.hide()
        }
    }

    /**
     * translationY captured by startEditing before any keyboard lift and written back by
     * stopEditing; it stays 0 until startEditing first runs.
     */
    private var savedTranslationY = 0f
    /**
     * With focusability cleared and editing false, the text can take focus again only after
     * startEditing re-enables it.
     */
    fun stopEditing() {
        editing = false
        editText.setCursorVisible(false)
        editText.isFocusable = false  // 禁止获取焦点
        editText.isFocusableInTouchMode = false  // 禁止在触摸模式下获取焦点
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // 隐藏键盘
        imm.hideSoftInputFromWindow(editText.windowToken, 0)
        // Undoes the lift that adjustForKeyboard applied while editing.
        this@ResizableSubtitleView.translationY = savedTranslationY
    }

    /**
     * Saves translationY before the keyboard can lift the box. SHOW_IMPLICIT is only a request;
     * the text gains focus from the tap that onTouchEvent replays after this call.
     */
    fun startEditing() {
        savedTranslationY = this@ResizableSubtitleView.translationY
        editing = true
        editText.setCursorVisible(true)
        editText.isFocusable = true  // 允许获取焦点
        editText.isFocusableInTouchMode = true  // 允许在触摸模式下获取焦点
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // 显示键盘
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun setEditFinishListener(editFinish: (text: String) -> Unit) {
        this.editFinishListener = editFinish
    }

    /**
     * Builds a DOWN at the view's centre and an UP 100 ms later with the same down time, sends
     * both straight to the view, then recycles them because obtain takes them from a shared pool.
     */
    fun simulateTap(view: View) {
        val time = SystemClock.uptimeMillis()
        val down =
            MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, view.width / 2f, view.height / 2f, 0)
        val up =
            MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, view.width / 2f, view.height / 2f, 0)
        view.dispatchTouchEvent(down)
        view.dispatchTouchEvent(up)
        down.recycle()
        up.recycle()
    }

    /**
     * Claims every gesture from the children unless editing, so the handles and text see touches
     * only in edit mode.
     */
    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        return !editing
    }

    /**
     * Centres the text and puts each handle's centre on the matching text corner. Example: box
     * 220×70, text 200×50, handle 20×20 places the text at 10..210 × 10..60 and the bottom-right
     * handle at 200..220 × 50..70, flush with the box edges.
     */
    override fun onLayout(
        changed: Boolean,
        left: Int,
        top: Int,
        right: Int,
        bottom: Int,
    ) {
        debugLog("ResizableSubtitleView: onLayout---")
        // 布局EditText居中
        val editLeft = (width - editText.measuredWidth) / 2
        val editTop = (height - editText.measuredHeight) / 2
        editText.layout(editLeft, editTop, editLeft + editText.measuredWidth, editTop + editText.measuredHeight)

        // 右下角图标
        bottomRightHandle.layout(
            editText.right - bottomRightHandle.measuredWidth / 2,
            editText.bottom - bottomRightHandle.measuredHeight / 2,
            editText.right + bottomRightHandle.measuredWidth / 2,
            editText.bottom + bottomRightHandle.measuredHeight / 2
        )
        // 右上角图标
        topRightHandle.layout(
            editText.right - topRightHandle.measuredWidth / 2,
            editText.top - topRightHandle.measuredHeight / 2,
            editText.right + topRightHandle.measuredWidth / 2,
            editText.top + topRightHandle.measuredHeight / 2
        )
        // 左上角图标
        topLeftHandle.layout(
            editText.left - topLeftHandle.measuredWidth / 2,
            editText.top - topLeftHandle.measuredHeight / 2,
            editText.left + topLeftHandle.measuredWidth / 2,
            editText.top + topLeftHandle.measuredHeight / 2
        )
        // 左下角图标
        bottomLeftHandle.layout(
            editText.left - bottomLeftHandle.measuredWidth / 2,
            editText.bottom - bottomLeftHandle.measuredHeight / 2,
            editText.left + bottomLeftHandle.measuredWidth / 2,
            editText.bottom + bottomLeftHandle.measuredHeight / 2
        )
    }

    // 计算自身 measuredWidth 及 measuredHeight 并将其传递给 setMeasuredDimension
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Every child is measured against this view's own specs; the bottom-right handle's size
        // alone provides the extra margin on both axes.
        debugLog("ResizableSubtitleView: onMeasure---")
        // 调用 measureChild 按层级顺序逐一测量 child View
        measureChild(editText, widthMeasureSpec, heightMeasureSpec)// 中央
        measureChild(bottomRightHandle, widthMeasureSpec, heightMeasureSpec) // 底部
        measureChild(topRightHandle, widthMeasureSpec, heightMeasureSpec)// 顶部
        measureChild(topLeftHandle, widthMeasureSpec, heightMeasureSpec)// 顶部
        measureChild(bottomLeftHandle, widthMeasureSpec, heightMeasureSpec) // 底部

        // 调用 setMeasureDimension 设置自身大小
        setMeasuredDimension(
            // 布局的宽等于 center view 宽加上应向 top view 提供的宽
            editText.measuredWidth + bottomRightHandle.measuredWidth,
            editText.measuredHeight + bottomRightHandle.measuredHeight
        )
    }


    /**
     * Deltas use raw screen coordinates because translation moves the view under the finger and
     * would shift local ones; the handle hit test on DOWN uses local coordinates, which match the
     * handle bounds.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.rawX
        val y = event.rawY
        // Returning false on DOWN while unselected means this view gets no more events from the
        // gesture.
        if (!selected)
            return false

        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastX = x
                lastY = y
                downX = x
                downY = y
                scaling = isInBottomRightHandle(event.x, event.y)
                moving = !scaling
                return true
            }

            MotionEvent.ACTION_MOVE -> {
                val dx = x - lastX
                val dy = y - lastY

                lastX = x
                lastY = y

                if (scaling) {
                    // 缩放逻辑
                    val scaleFactor = if (dx + dy > 0) 0.02f else -0.02f
                    // Clamped at each step, so from 2.99 one step up gives 3.0, not 3.01.
                    scale = (scale + scaleFactor).coerceIn(minScale, maxScale)

                    scaleX = scale
                    scaleY = scale

                    editText.setTextSize(baseTextSize)

                    // 通知容器需要重新布局
                    requestLayout()
                } else if (moving) {
                    // 移动逻辑
                    translationX += dx
                    // Raw deltas are added as they are, so the box follows the finger one to one
                    // at any scale.
                    translationY += dy
                }
                return true
            }

            // CANCEL ends the gesture like UP, but only an UP with little movement counts as a tap.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                moving = false
                scaling = false
                // 计算移动的距离
                val dx = event.rawX - downX
                val dy = event.rawY - downY
                val distance = sqrt((dx * dx + dy * dy).toDouble()).toFloat()
                // 如果移动的距离小于阈值，判定为点击
                if (distance < touchSlop && event.action == MotionEvent.ACTION_UP) {
                    startEditing()
                    // 模拟一个点击事件
                    simulateTap(editText)
                }
                return true
            }
        }
        // Actions not matched above, such as a second finger's ACTION_POINTER_DOWN, go to View's
        // default handling.
        return super.onTouchEvent(event)
    }

    /**
     * Handle bounds are in this view's coordinate space, so x and y must be local, like
     * MotionEvent.x and y.
     */
    fun isInBottomRightHandle(x: Float, y: Float): Boolean {
        val handleRect = RectF(
            bottomRightHandle.left.toFloat(),
            bottomRightHandle.top.toFloat(),
            bottomRightHandle.right.toFloat(),
            bottomRightHandle.bottom.toFloat()
        )
        return handleRect.contains(x, y)
    }

    fun getScale() = scale

    /**
     * Same effect as a drag step, including the reset to baseTextSize and relayout, but the value
     * is not clamped.
     */
    fun setScale(scale: Float) {
        this.scale = scale
        scaleX = this.scale
        scaleY = this.scale

        editText.setTextSize(baseTextSize)
        requestLayout()
    }

    /**
     * Stroke width as seen on screen: onDraw paints baseStrokeWidth and view scaling enlarges it,
     * e.g. 2 at scale 1.5 looks like 3.
     */
    fun getStrokeWidth() = baseStrokeWidth * this.scale

    fun setText(text: String) {
        editText.setText(text)
    }

    /**
     * Unscaled pixel size; multiply by getScale for the size on screen.
     */
    fun getTextSize(): Float {
        return editText.textSize
    }

    /**
     * Does not change scale; the next scale change resets the size to baseTextSize.
     */
    fun setTextSizeSp(textSize: Float) {
        editText.setTextSize(textSize)
        requestLayout()
    }

    /**
     * Returns the first baseline's y in this view: edit text top, plus top padding, plus the
     * ascent magnitude (ascent is negative) of the edit text's size on screen (its size times
     * scale).
     */
    fun getTextTopOffset(): Float {
        val textPaint = Paint()
        textPaint.textSize = editText.textSize * scale
        // Same font asset as the edit text, so the ascent matches the text actually drawn.
        textPaint.typeface = Typeface.createFromAsset(context.assets, "font/Alibaba-PuHuiTi-Bold.ttf")
        val fontMetrics: Paint.FontMetrics = textPaint.fontMetrics
        val ascent = -fontMetrics.ascent
        return editText.top + editText.paddingTop + ascent
    }

    /**
     * Draws an outline of its text in strokeColor beneath the normal text: onDraw paints the
     * stroked pass first, then super draws the fill over it.
     */
    inner class StrokeEditText(context: Context, attrs: AttributeSet? = null) :
        AppCompatEditText(context, attrs) {

        // 这个 Paint 用于绘制描边
        private val strokePaint: Paint = Paint().apply {
            style = Paint.Style.STROKE
            strokeJoin = Paint.Join.ROUND
            strokeWidth = context.sp(R.dimen.visual_stroke_width) * scale
        }

        /**
         * onDraw also copies this colour into the paint every frame; the setter's invalidate makes
         * a change show at once.
         */
        var strokeColor: Int = Color.BLACK
            set(value) {
                field = value
                strokePaint.color = value
                invalidate()  // 刷新View，确保新颜色应用
            }

        override fun onDraw(canvas: Canvas) {
            // Clips the outline pass to the width minus one horizontal padding, so a long single
            // line's outline stops there instead of spilling to the right edge.
            val maxDrawWidth =
                width.toFloat() - context.sp(R.dimen.resizable_padding_horizontal)
            canvas.save()
            canvas.clipRect(0f, 0f, maxDrawWidth, height.toFloat())
            // 设置描边画笔的文本大小和字体
            strokePaint.textSize = textSize
            strokePaint.typeface = typeface
            strokePaint.strokeWidth = baseStrokeWidth
            strokePaint.color = strokeColor

            val textToDraw = text.toString()

            // 在EditText的文本内容之前，绘制描边
            canvas.drawText(
                textToDraw,
                context.sp(R.dimen.resizable_padding_horizontal),
                baseline.toFloat(),
                strokePaint
            )
            // Removes the clip before super draws, so the normal text is not cut by it.
            canvas.restore()
            // 调用父类的onDraw方法来绘制EditText的内容
            super.onDraw(canvas)
        }
    }
}
