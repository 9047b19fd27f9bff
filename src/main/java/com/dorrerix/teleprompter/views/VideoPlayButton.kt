/*
 * A round record button drawn on the canvas: a filled circle, a rounded square while playing, a
 * track ring, a progress arc covering timePassed/totalTime of a full turn, and small marker dots
 * rotated to each point's share of totalTime. onMeasure builds the nested rectangles that
 * drawButton relies on, so drawing uses the sizes from the last measure. Setters only store state
 * and call postInvalidate, and the next onDraw reads all of it. Nothing is drawn while cameraOpen
 * is false. setPlayStatus maps PLAYING, STOP and RESET to play, stop and reset and ignores every
 * other status.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.dorrerix.teleprompter.R
import com.app.prompter.feature.prompt.status.PlayStatus

class VideoPlayButton @JvmOverloads constructor(ctx: Context, attr: AttributeSet? = null, defStyle: Int = 0) : AppCompatImageView(ctx, attr, defStyle) {
    private val progressWidth = resources.getDimension(R.dimen.x10)
    private val baseDotSize = resources.getDimension(R.dimen.x36)
    private val dotSize = baseDotSize

    //小正方形的圆角
    private val dotRadius = dotSize / 2

    //拐角
    private val cornerRadius = resources.getDimension(R.dimen.x36)

    //控制外环的padding
    private val ringInset = progressWidth / 2

    /**
     * Half the progress stroke width, so the progress arc, whose stroke is dotSize wide and
     * centered on outerBounds, stays inside the view.
     */
    private val edgeInset = dotSize / 2

    //进度条背景圆环的范围
    private val ringBounds = RectF()

    //最外圆环的rect  用于画进度圆弧
    private val outerBounds = RectF()

    //buttonRect 按钮的范围
    private val innerBounds = RectF()

    //小正方形
    private val dotRect = RectF()

    //播放时缩进来的正方形
    private val highlightRect = RectF()

    //摄像头是否打开，打开了才绘制
    private var cameraOpen = true

    private var playing = false

    //扇形按照角度走（分子/分母） * 360f
    private var sweepAngle = 0f

    //总时长
    private var totalTime = 0

    //已经过去了的时长
    private var timePassed = 0

    //getProgress（）方法会用到
    private var resolvedTime = 0

    private val fillPaint = Paint().apply {
        color = Color.parseColor("#F53332")
        isAntiAlias = true
        style = Paint.Style.FILL
    }

    private val trackPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = progressWidth
        isAntiAlias = true
        color = Color.parseColor("#66FFFFFF")
    }

    // 进度圆弧的画笔
    private val progressPaint = Paint().apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeWidth = dotSize
        isAntiAlias = true
        color = Color.parseColor("#F53332")
    }

    private val iconPaint = Paint().apply {
        color = Color.WHITE
        isAntiAlias = true
        style = Paint.Style.FILL
    }


    /**
     * Marker times in the same unit as totalTime and timePassed.
     */
    private var points = mutableListOf<Int>()

    fun setPlayStatus(playStatus: PlayStatus) {
        when (playStatus) {
            PlayStatus.PLAYING -> {
                play()
            }
            PlayStatus.STOP -> {
                stop()
            }
            PlayStatus.RESET -> {
                reset()
            }

            else -> {}
        }

    }

    /**
     * Copies the elements, so later changes to the caller's list do not move the markers until
     * this is called again.
     */
    fun setPoints(pointSet: MutableList<Int>) {
        points.clear()
        points.addAll(pointSet)
        postInvalidate()
    }

    fun setTotalTime(time: Int) {
        totalTime = time
        postInvalidate()
    }

    private fun drawButton(canvas: Canvas?) {
        canvas ?: return
        // Example: totalTime 60 and timePassed 15 give 0.25, so the arc sweeps 90 degrees
        // clockwise from the top, since it starts at -90.
        sweepAngle = getProgress() * 360f
        //画一个实心的圆
        canvas.drawCircle(
            innerBounds.centerX(), innerBounds.centerY(),
            innerBounds.width() / 2,
            fillPaint
        )
        //播放时里面的小正方形
        if (playing) {
            canvas.drawRoundRect(highlightRect, cornerRadius, cornerRadius, iconPaint)
        }
        //进度条圆环（背景）
        canvas.drawArc(ringBounds, -90f, 360f, false, trackPaint)
        //进度条
        canvas.drawArc(outerBounds, -90f, sweepAngle, false, progressPaint)

        if (points.isNotEmpty()) {
            for (point in points) {
                canvas.save()
                //把标记点绕按钮中心旋转到对应进度的位置
                val dotDegree: Float = (getProgress(point) * 360f)
                canvas.rotate(dotDegree, innerBounds.centerX(), innerBounds.centerY())
                canvas.drawRoundRect(
                    dotRect,
                    dotRadius, dotRadius,
                    iconPaint
                )
                canvas.restore()
            }
        }
    }

    private fun getProgress(time: Int? = null): Float {
        // A zero total draws no progress and keeps the division below from dividing by zero.
        if (totalTime == 0) return 0f
        (time ?: timePassed).also {
            resolvedTime = it
        }
        return resolvedTime * 1.0f / totalTime
    }

    fun setTimePassed(time: Int) {
        timePassed = time
        postInvalidate()
    }

    /**
     * Clears markers and the playing square but keeps timePassed and totalTime, so the progress
     * arc stays as it was.
     */
    private fun reset() {
        points.clear()
        playing = false
        postInvalidate()
    }

    private fun play() {
        // This guard and the one in stop make repeated calls do nothing.
        if (playing) return
        playing = true
        this.isSelected = playing
        postInvalidate()
    }

    private fun stop() {
        if (!playing) return
        this.isSelected = false
        playing = false
        postInvalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (cameraOpen) {
            drawButton(canvas)
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // Each rectangle sits inside the last: the track ring is moved in by half its stroke so
        // the stroke fits inside outerBounds. The filled circle is moved in by another half, so
        // its edge meets the ring's inner edge.
        outerBounds.set(edgeInset, edgeInset, measuredWidth - edgeInset, measuredHeight - edgeInset)
        ringBounds.set(outerBounds)
        //需要根据进度条的大小对，圆形范围与view的边界往内部移动一下，否则画出来的幅度会超过这个范围
        ringBounds.inset(ringInset, ringInset)
        innerBounds.set(ringBounds)
        innerBounds.inset(ringInset, ringInset)
        highlightRect.set(innerBounds)
        // Removing a third of the width on each side leaves the middle third, for example a 30 by
        // 30 square in a 90 wide circle.
        highlightRect.inset(innerBounds.width() / 3f, innerBounds.width() / 3f)
        // A dotSize square at the top edge, centered across the width. Its center sits dotSize/2
        // down, which is the line the progress arc is drawn on.
        dotRect.left = ringBounds.centerX() - dotSize / 2
        dotRect.top = 0f
        dotRect.right = dotRect.left + dotSize
        dotRect.bottom = 0f + dotSize
    }

    fun setCameraStatus(isCameraOpen: Boolean) {
        // An unchanged value returns early and causes no redraw.
        if (cameraOpen == isCameraOpen) return
        cameraOpen = isCameraOpen
        postInvalidate()
    }
}
