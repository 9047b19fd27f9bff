/*
 * Lays out the draft text with a StaticLayout at the text view's inner width, then derives the top
 * and bottom space, each line's top and start index, and the read time at speed characters per
 * minute. calculate only posts the work on the holder, and doCalculate hands one Result to
 * host.onCalculated.
 */
package lib.prompter.app.views.draft

import android.text.Layout
import android.text.StaticLayout

/**
 * 滚动排版计算：稿件上下留白（首行、末行都能停在阅读位置）、每行位置，以及按速度（字/分钟）
 * 读完全文所需的时间。
 */
class ScrollCalculator(host: DraftHost) : DraftCalculator(host) {

    /** 速度：每分钟字数 */
    var speed: Int = 180

    /**
     * @param duration 按当前速度读完全文的毫秒数，0 表示没有可滚动的稿件
     * @param lineOffsets 每行顶部在滚动内容中的位置（含顶部留白）
     * @param lines 每行首字在稿件中的位置
     */
    class Result(
        val duration: Int,
        val topSpace: Int,
        val bottomSpace: Int,
        val lineOffsets: List<Int>,
        val lines: List<Int>
    ) : DraftCalculator.Result()

    private val calculateRunnable = Runnable { doCalculate() }

    /** 在下一次消息循环中计算，此时视图已有尺寸 */
    override fun calculate() {
        val holder = host.getDraftHolder()
        // Removing first collapses several calls made before the next loop into one calculation.
        holder.removeCallbacks(calculateRunnable)
        holder.post(calculateRunnable)
    }

    fun refresh() {
        calculate()
    }

    private fun doCalculate() {
        val holder = host.getDraftHolder()
        val textView = host.getDraftView().getDraftText()
        val viewportHeight = holder.height
        val width = textView.width - textView.paddingLeft - textView.paddingRight
        // Before layout there is no size, so nothing is reported.
        if (viewportHeight <= 0 || width <= 0) return
        val text = textView.text
        @Suppress("DEPRECATION")
        val layout = StaticLayout(
            text, textView.paint, width, Layout.Alignment.ALIGN_NORMAL,
            textView.lineSpacingMultiplier, textView.lineSpacingExtra, textView.includeFontPadding
        )
        val lineCount = layout.lineCount
        // The text starts a quarter down the view; the read line sits under the first line
        val topSpace = viewportHeight / 4
        val lastLineHeight = if (lineCount > 0) layout.getLineBottom(lineCount - 1) - layout.getLineTop(lineCount - 1) else 0
        // For example, a viewport of 1600, topSpace 400 and a last line of 60 with no padding give
        // a bottomSpace of 1140.
        val bottomSpace = (viewportHeight - topSpace - lastLineHeight - textView.paddingBottom).coerceAtLeast(0)
        val lineOffsets = (0 until lineCount).map { topSpace + textView.paddingTop + layout.getLineTop(it) }
        val lines = (0 until lineCount).map { layout.getLineStart(it) }
        // For example, 900 characters at 180 per minute give 300000 ms; the Long math keeps the
        // product from overflowing an Int.
        val duration = if (speed > 0) (text.length * 60_000L / speed).toInt() else 0
        host.onCalculated(Result(duration, topSpace, bottomSpace, lineOffsets, lines))
    }
}
