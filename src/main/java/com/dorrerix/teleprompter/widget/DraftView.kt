/*
 * Auto-scrolls a teleprompter text view at a rate set by text size, view width and the speed
 * setting. Setting scrollStatus to true stamps a start time and invalidates. Each onDraw then
 * moves scrollPosition by elapsed time times scrollSpeed and reposts itself every 80 ms until the
 * end is reached. A custom movement method still lets the user drag the text and reports drags
 * made while scrolling.
 */
package com.dorrerix.teleprompter.widget

import android.content.Context
import android.graphics.Canvas
import android.os.SystemClock
import android.text.Spannable
import android.text.method.ScrollingMovementMethod
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.umeng.analytics.MobclickAgent
import com.dorrerix.teleprompter.activity.VideoConfig

class DraftView : AppCompatTextView {

    //获取是否正在滚动
    var scrollStatus = false
        set(value) {
            // Turning off clears the time stamp. Turning on only restamps when it was off, so
            // setting true again keeps the running clock.
            if (!value) {
                scrollTickTime = -1L
                field = false
            } else if (value && field != value) {
                scrollTickTime = SystemClock.elapsedRealtime()
                field = true
            }
            postInvalidate()
        }
    //获取当前滚动位置
    var scrollPosition = 0
    //获取当前设置的滚动速度
    var speed = VideoConfig.dSpeed
    private var scrollTickTime = -1L
    var oneLineTextCount = 0F

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    fun init() {
        movementMethod = DraftViewMovementMethod()
    }

    override fun onDraw(canvas: Canvas) {
        if (scrollStatus && textHeight > height) {
            // Scrolling stops when the last line reaches the middle of the view, not the bottom.
            val maxScroll = textHeight - height / 2
            if (scrollPosition < 0) scrollPosition = 0
            if (scrollPosition > maxScroll) scrollPosition = maxScroll
            if (scrollPosition < maxScroll) {//如果没有滚动到文字最后一行，则进行滚动
                val current = SystemClock.elapsedRealtime()
                val scroll = ((current - scrollTickTime) * scrollSpeed).toInt()
                // Example: at 0.012 px/ms, one 80 ms frame gives 0.96, which truncates to 0. The
                // tick is kept, so the next frame at 160 ms moves 1 px, and the leftover fraction
                // is dropped when the tick moves.
                if (scroll >= 1) {
                    scrollTickTime = current
                    scrollPosition += scroll
                    scrollTo(0, scrollPosition)
                }
                // This is not reposted once maxScroll is reached, which ends the loop.
                postInvalidateDelayed(80)
            }
        }
        super.onDraw(canvas)
    }

    override fun setTextSize(unit: Int, size: Float) {
        super.setTextSize(unit, size)
        // Forces scrollSpeed to remeasure how many characters fit on a line.
        oneLineTextCount = 0f  //设置字体大小改变，重新计算一行字的个数
    }

    private val textHeight: Int
        get() = lineHeight * lineCount


    fun reset() {
        scrollPosition = 0
        scrollTo(0,0)
        postInvalidate()
    }

    //获取输入框，每毫秒可以滚动的高度，根据每1分钟文字速度计算
    private val scrollSpeed: Float
        get() {
            if (oneLineTextCount == 0f) {//如果还没有计算每行文字个数，则开始计算
                //用输入框宽度除以一个“字”的文字宽度，计算获得每行有多少个文字
                val measureText = paint.measureText("字")
                oneLineTextCount = width / measureText
            }
            val oneMinuteNumberOfHeights = 250 * oneLineTextCount   //每1分钟字的高度数量 例如1分钟250个字  那么滚动的时候就是每分钟滚动250个行高
            // onDraw multiplies this by elapsed milliseconds. Example: width 1000 and character
            // width 50 give 20 per line, so 250*20=5000. A line height of 60 gives 0.012, and
            // speed 10 keeps it at 0.012 px/ms.
            return ((lineHeight + lineSpacingExtra) / oneMinuteNumberOfHeights
                    * (speed.toFloat() / 10))
        }


    /**
     * DraftView的滚动处理
     */
    inner class DraftViewMovementMethod : ScrollingMovementMethod() {

        private var lastY: Int? = 0

        override fun onTouchEvent(widget: TextView?, buffer: Spannable, event: MotionEvent?): Boolean {
            when (event?.action) {
                MotionEvent.ACTION_DOWN ->//记录，touch 事件开始时 Y坐标
                    lastY = widget?.scrollY
                MotionEvent.ACTION_UP -> {//判断，在录制过程中，手指弹起时 Y坐标 是否和 touch 开始时不同
                    // Dragging changes only scrollY; the next automatic step still scrolls to
                    // scrollPosition.
                    if (scrollStatus && lastY != widget?.scrollY)//如果手指弹起时Y坐标不同，说明字幕区有手动滚动
                        MobclickAgent.onEvent(context, "OnRecording-UpDown-drag")
                    lastY = 0
                }
            }
            return super.onTouchEvent(widget, buffer, event)
        }
    }

}
