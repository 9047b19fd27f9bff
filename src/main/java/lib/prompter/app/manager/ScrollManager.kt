/*
 * Drives the host's automatic scroll with a linearly interpolated OverScroller, stepped every 16
 * ms on the main looper while scrolling is set. updateCalcResult stores line positions and the
 * duration, and refresh turns that duration into the velocity that startScroll needs before it
 * moves. Every stop path goes through halt, and every jump is clamped to scrollRange.
 */
package lib.prompter.app.manager

import android.os.Handler
import android.os.Looper
import android.view.animation.LinearInterpolator
import android.widget.OverScroller
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import lib.prompter.app.views.draft.ScrollCalculator

/**
 * 稿件的自动滚动：按计算结果给出的全文时长匀速滚到末行，并把进度报给监听者；
 * 也负责按行定位、跳行和按时间回退。
 */
class ScrollManager(private val host: ScrollableDraftView) {

    /** 行信息：每行首字位置与每行顶部位置 */
    class LineInfo(
        val lineStarts: List<Int> = emptyList(),
        val lineOffsets: List<Int> = emptyList(),
        val topSpace: Int = 0
    )

    var lineInfo = LineInfo()
        private set

    private var calcResult: ScrollCalculator.Result? = null
    private var listener: ScrollableDraftView.ScrollListener? = null
    private val scroller = OverScroller(host.context, LinearInterpolator())
    private val handler = Handler(Looper.getMainLooper())
    private var scrolling = false

    /** 每毫秒滚动的像素数 */
    private var velocity = 0f

    /**
     * Each run advances one step and reposts itself only while scrolling is true.
     */
    private val frame = object : Runnable {
        override fun run() {
            onComputeScroll()
            if (scrolling) handler.postDelayed(this, FRAME_MS)
        }
    }

    fun setScrollDraftListener(listener: ScrollableDraftView.ScrollListener) {
        this.listener = listener
    }

    /**
     * For example, range 2000 and scrollY 500 give 0.25; a range of 0 gives 0 rather than dividing
     * by zero.
     */
    fun computeProgress(range: Int, scrollY: Int): Float =
        if (range <= 0) 0f else (scrollY.toFloat() / range).coerceIn(0f, 1f)

    /** 可滚动的距离：末行停在阅读位置时的 scrollY */
    fun scrollRange(): Int {
        val child = host.getChildAt(0) ?: return 0
        return (child.height - host.height).coerceAtLeast(0)
    }

    fun isScrolling(): Boolean = scrolling

    fun isAutoScrolling(): Boolean = scrolling

    fun startScroll() {
        val range = scrollRange()
        val remaining = range - host.scrollY
        if (velocity <= 0f || remaining <= 0) return
        scroller.forceFinished(true)
        // Duration is the remaining distance over velocity, so 1500 px at 0.5 px/ms gives 3000 ms
        // and resuming midway keeps the same speed.
        scroller.startScroll(0, host.scrollY, 0, remaining, (remaining / velocity).toInt())
        if (!scrolling) {
            scrolling = true
            listener?.onScrollStart()
        }
        // Removing first keeps a single frame chain even when startScroll is called while already
        // running.
        handler.removeCallbacks(frame)
        handler.post(frame)
    }

    fun pauseScroll() {
        if (!scrolling) return
        halt()
        listener?.onScrollPause()
    }

    fun stop() {
        halt()
    }

    /** 停止并回到开头 */
    fun resetScroll() {
        halt()
        host.scrollTo(0, 0)
        listener?.onProgressChanged(0f)
    }

    /** 回到开头；正在滚动时从开头继续 */
    fun resetPosition() {
        val wasScrolling = scrolling
        halt()
        host.scrollTo(0, 0)
        listener?.onProgressChanged(0f)
        if (wasScrolling) startScroll()
    }

    fun onComputeScroll() {
        if (!scrolling) return
        if (scroller.computeScrollOffset()) {
            host.scrollTo(0, scroller.currY)
            listener?.onProgressChanged(computeProgress(scrollRange(), host.scrollY))
        }
        if (scroller.isFinished) {
            halt()
            listener?.onScrollFinished()
        }
    }

    fun updateCalcResult(result: ScrollCalculator.Result) {
        calcResult = result
        lineInfo = LineInfo(result.lines, result.lineOffsets, result.topSpace)
    }

    /** 按新结果重算速度，正在滚动时以新速度继续 */
    fun refresh() {
        val result = calcResult ?: return
        val range = scrollRange()
        // For example, a 6000 px range over 60000 ms gives 0.1 px/ms; the range is read at this
        // moment, so call this after layout.
        velocity = if (result.duration > 0) range.toFloat() / result.duration else 0f
        if (scrolling) startScroll()
    }

    /** 排版变化后保持当前行在阅读位置 */
    fun applyCalcResult(result: ScrollCalculator.Result) {
        if (scrolling) return
        val y = host.scrollY.coerceAtMost(scrollRange())
        if (y != host.scrollY) host.scrollTo(0, y)
    }

    /** 稿件中 y（不含顶部留白）所在的行 */
    fun locateLine(y: Int): Int {
        val offsets = lineInfo.lineOffsets
        if (offsets.isEmpty()) return 0
        return offsets.indexOfLast { it - lineInfo.topSpace <= y }.coerceAtLeast(0)
    }

    /** 停在阅读位置的行 */
    fun currentLine(): Int = locateLine(host.scrollY)

    fun scrollToLine(line: Int) {
        val offsets = lineInfo.lineOffsets
        if (offsets.isEmpty()) return
        // The line index is clamped, so stepping past the first or last line stays on it.
        val target = offsets[line.coerceIn(0, offsets.lastIndex)] - lineInfo.topSpace
        val wasScrolling = scrolling
        halt()
        host.scrollTo(0, target.coerceIn(0, scrollRange()))
        listener?.onProgressChanged(computeProgress(scrollRange(), host.scrollY))
        if (wasScrolling) startScroll()
    }

    fun stepForward() {
        scrollToLine(currentLine() + 1)
    }

    fun stepBack() {
        scrollToLine(currentLine() - 1)
    }

    /** 回到按当前速度滚动 [time] 毫秒时的位置 */
    fun rollbackTo(time: Int) {
        val duration = calcResult?.duration ?: return
        if (duration <= 0) return
        halt()
        // For example, range 2000, duration 10000 and time 2500 give y 500; the scroll stays
        // stopped afterwards.
        val y = (scrollRange() * (time.toFloat() / duration).coerceIn(0f, 1f)).toInt()
        host.scrollTo(0, y)
        listener?.onProgressChanged(computeProgress(scrollRange(), host.scrollY))
    }

    /** 识别到的文字位置：把所在行移到阅读位置 */
    fun updateTextIndex(index: Int) {
        val starts = lineInfo.lineStarts
        if (starts.isEmpty()) return
        val line = starts.indexOfLast { it <= index }.coerceAtLeast(0)
        val offsets = lineInfo.lineOffsets
        val target = (offsets[line] - lineInfo.topSpace).coerceIn(0, scrollRange())
        host.smoothScrollTo(0, target)
    }

    private fun halt() {
        scroller.forceFinished(true)
        handler.removeCallbacks(frame)
        scrolling = false
    }

    private companion object {
        const val FRAME_MS = 16L
    }
}
