/*
 * Plays a script through a scrollable draft, either by timed auto-scroll or by matching recognized
 * speech, and reports its position to ScrollStateHub. The inflated draft view's calculator reports
 * back through onCalculated. Each result resizes the top and bottom spacers, is handed to the
 * scroll manager, and is then published as status. Touch handling, playback commands and scroll
 * callbacks share isPlaying, textIndex and lastCalcResult. In AI and FREE_AI modes, movement comes
 * from setScrollIndex rather than the scroll manager. Status is published only while ModeTracker's
 * current mode id equals this view's mode id and a result with positive duration exists.
 */
package com.dorrerix.teleprompter.views.draft

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.text.buildSpannedString
import androidx.core.text.inSpans
import androidx.core.widget.NestedScrollView
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager
import com.dorrerix.teleprompter.service.FloatingService
import com.dorrerix.teleprompter.feature.floating.ScrollStatus
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.databinding.DraftBinding
import app.project.prompter.config.ConfigManager
import lib.prompter.app.manager.ScrollManager
import app.modules.prompter.config.theme.ColorMode
import lib.prompter.app.model.scroll.RecordMode
import lib.prompter.app.state.mode.ModeTracker
import lib.prompter.app.ui.detail.RecognitionRecord
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.mode.ScrollMode
import com.app.prompter.feature.prompt.status.PlayStatus
import lib.prompter.app.util.MatchUtil
import lib.prompter.app.views.draft.DraftCalculator
import lib.prompter.app.views.draft.DraftHost
import lib.prompter.app.views.draft.DraftView
import lib.prompter.app.views.draft.ScrollCalculator
import com.dorrerix.base.utils.setLayoutHeight
import java.util.Calendar
import timber.log.Timber

/**
 * The touch listener set in init returns false and never calls performClick, which this
 * suppression covers.
 */
@SuppressLint("ClickableViewAccessibility")
class ScrollableDraftView @JvmOverloads constructor(
    ctx: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : NestedScrollView(ctx, attr, defStyle), DraftHost {

    // 监听器：用于“进度百分比/解词位置/播放状态”等变化
    interface ScrollListener {
        /**
         * Every callback has an empty default, so a listener overrides only what it uses; this
         * view itself calls only onIndexChanged and passes the listener on to the scroll manager.
         */
        fun onProgressChanged(progress: Float) {}
        fun onIndexChanged(index: Int) {}
        fun onScrollStart() {}
        fun onScrollPause() {}
        fun onScrollFinished() {}
    }

    private lateinit var binding: DraftBinding
    private val draftView: DraftView
    private val draftText: TextView

    /**
     * Decides who moves the text: AI and FREE_AI follow the recognized character index, and every
     * other mode uses the scroll manager.
     */
    private var scrollModel = RecordMode.LINEAR
    private var colorMode = ColorMode.MODE_LIGHT
    /**
     * Stays null until a result with positive duration arrives; publishStatus does nothing while
     * it is null, and PLAYING triggers a calculation when it is null.
     */
    private var lastCalcResult: ScrollCalculator.Result? = null
    private var isPlaying = false
    /**
     * Wall-clock millis of the latest scroll change made outside auto-scroll, read by
     * checkScrollEndRunnable to detect when scrolling has settled.
     */
    private var lastScrollTime: Long = 0
    /**
     * Character offset up to which the text is highlighted, kept within 0..text.length by
     * setScrollIndex.
     */
    private var textIndex = 0
    /**
     * Last line reported during auto-scroll, so status is published only when the line changes.
     */
    private var lastIndex = -1
    private var mode: ScrollMode = ScrollMode.Record
    private var scrollDraftListener: ScrollListener? = null
    private val scrollManager by lazy { ScrollManager(this) }
    private val matchUtil: MatchUtil by lazy { MatchUtil() }

    /**
     * Fraction worked out by the scroll manager from its scroll range and the current scrollY.
     */
    val progress: Float
        get() = scrollManager.computeProgress(scrollManager.scrollRange(), scrollY)
    private val handler = Handler()

    /**
     * Quiet period in ms that a manual scroll must stay still before status is published.
     */
    private var scrollCheckDelay = 100L

    @SuppressLint("TimberArgCount")
    private val checkScrollEndRunnable = Runnable {
        // Each scroll change reposts this runnable, so it publishes once after movement stops;
        // changes at 0, 40 and 90 ms lead to a check at 190 ms, which finds a 100 ms gap.
        if (Calendar.getInstance().timeInMillis - lastScrollTime >= scrollCheckDelay) {
            Timber.d("checkScrollEndRunnable  x: " + scrollX + ", y: " + scrollY)
            publishStatus()
        }
    }

    init {
        // attachToParent is true, so the draft layout becomes this scroll view's child.
        binding = DraftBinding.inflate(
            LayoutInflater.from(ctx),
            this, true
        )


        draftView = binding.draft.also { it.setDraftObserver(this) }
        draftText = draftView.getDraftText()
        // Dragging pauses auto-scroll, and lifting the finger resumes it only while playing
        // outside AI modes; returning false lets NestedScrollView still handle the gesture.
        setOnTouchListener { _, event ->
            when (event.action) {
                MotionEvent.ACTION_MOVE -> scrollManager.takeIf { it.isScrolling() }?.pauseScroll()
                MotionEvent.ACTION_UP -> {
                    if (isPlaying) {
                        if (scrollModel != RecordMode.AI && scrollModel != RecordMode.FREE_AI) {
                            scrollManager.startScroll()
                        }
                    }
                }
            }
            return@setOnTouchListener false
        }
    }

    /**
     * Initializers run in textual order after the init block, so binding and draftText already
     * exist when calculate() first runs here.
     */
    private val textCalculator: ScrollCalculator = ScrollCalculator(this).also { it.calculate() }

    override fun getDraftHolder(): ViewGroup {
        return this
    }

    /**
     * Zero or negative durations are treated as no result; otherwise spacers, the scroll manager,
     * line height and ScrollStateHub lines are updated before status is published.
     */
    override fun <T : DraftCalculator.Result> onCalculated(result: T) {
        var calcResult = result as? ScrollCalculator.Result
        // A result whose duration is 0 or less counts as no result: lastCalcResult becomes null and
        // publishStatus then returns early.
        calcResult = calcResult?.takeIf { it.duration > 0 }

        if (calcResult != null) {
            applySpacerHeights(calcResult)

            scrollManager.updateCalcResult(calcResult)
            scrollManager.refresh()
            scrollManager.applyCalcResult(calcResult)

            // The listener receives the duration as the index only when it differs from the
            // previous result: a first result or a change from 60 to 75 notifies, while a repeated
            // 75 does not.
            if (!(lastCalcResult != null && calcResult.duration == lastCalcResult!!.duration)) {
                scrollDraftListener?.onIndexChanged(calcResult.duration)
            }

            // With fewer than two line offsets, the line height is the top spacer plus the text
            // height; otherwise it is the second line's offset.
            val sentenceLineHeight = if (calcResult.lineOffsets.size < 2){
                calcResult.topSpace + draftText.height
            }else{
                calcResult.lineOffsets[1]
            }
            ConfigManager.updateLineHeight(sentenceLineHeight)

            // Reading position is the viewport bottom in text coordinates, e.g. height 800,
            // scrollY 200 and topSpace 300 give 700.
            scrollManager.locateLine(height + scrollY - calcResult.topSpace)

            ScrollStateHub.updateLines(calcResult.lines)
        }
        // Assigned even when null, so a zero-duration result clears the previous one.
        lastCalcResult = calcResult
        publishStatus()
    }

    override fun getCalculator(): ScrollCalculator {
        return textCalculator
    }

    override fun recalculate() {
        textCalculator.calculate()
    }

    override fun getDraftView(): DraftView {
        return draftView
    }

    /**
     * Sets a spacer's height only when it differs from the calculated value.
     */
    fun applySpacerHeights(calcResult: ScrollCalculator.Result) {
        //高度
        val paddingTop = binding.topSpace.height
        val paddingBottom = binding.bottomSpace.height
        if (paddingTop != calcResult.topSpace) {
            binding.topSpace.setLayoutHeight(calcResult.topSpace)
        }
        if (paddingBottom != calcResult.bottomSpace) {
            binding.bottomSpace.setLayoutHeight(calcResult.bottomSpace)
        }
    }

    /**
     * Acts only while this view's mode is current, moves one line relative to the scroll manager's
     * current line, and ignores every other command string.
     */
    fun onVoiceCommand(command: String) {
        if (ModeTracker.currentModeId() == mode.id) {
            val current = scrollManager.currentLine()
            when (command) {
                "next" -> scrollManager.scrollToLine(current + 1)
                "last" -> scrollManager.scrollToLine(current - 1)
            }
        }
    }

    fun resetScrollPosition() {
        scrollManager.resetPosition()
    }

    /**
     * NestedScrollView's own scroll computation runs only while the scroll manager is not
     * scrolling, so the two do not compete.
     */
    override fun computeScroll() {
        scrollManager.onComputeScroll()
        if (!scrollManager.isScrolling()) {
            super.computeScroll()
        }
    }

    fun onRecognized(word: String) {
        // Matching runs only on the text after textIndex, and textIndex is passed to match as that
        // remainder's offset; textIndex is never above the length, so substring does not throw.
        val subString = draftText.text.toString().substring(textIndex)
        val index = matchUtil.match(word, subString, textIndex)
        setScrollIndex(index)
        BaiDuSpeechRecognizeManager.recognizeSuccess()
        CustomSpeechRecognizeManager.recognizeSuccess()
    }

    fun publishStatus() {
        if (ModeTracker.currentModeId() != mode.id) {
            return
        }
        val calcResult = lastCalcResult ?: return
        // A pending reset is applied and its flag cleared, so it happens once.
        if (ScrollStateHub.shouldResetProgress()) {
            scrollToProgress(0f)
            ScrollStateHub.setShouldResetProgress(false)
        }

        val floatServiceEnabled = ScrollStateHub.isServiceRunning(context, FloatingService::class.java)
        // Full is true in Record mode, or in Float mode when FloatingService is not running;
        // visible is false only in Record mode.
        val full = mode == ScrollMode.Record || (mode == ScrollMode.Float && !floatServiceEnabled)
        val visible = mode != ScrollMode.Record

        val newStatus = ScrollStatus(
            computePlaying = isPlaying,
            conFull = full,
            conVisible = visible,
            pos = progress,
            textIndex = scrollManager.currentLine().coerceAtLeast(0),
            h = scrollManager.locateLine(height + scrollY - calcResult.topSpace)
        )
        ScrollStateHub.postStatus(newStatus)
    }

    fun scrollForward() {
        // In AI modes this moves the highlight forward one character.
        if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
            setScrollIndex(textIndex + 1)
        } else {
            scrollManager.stepForward()
        }
    }

    fun stepBack() {
        if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
            setScrollIndex(textIndex - 1)
        } else {
            scrollManager.stepBack()
        }
    }

    fun rollbackScroll(rollbackToTime: Int) {
        // In AI modes the argument is used as a character index rather than a time.
        if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
            setScrollIndex(rollbackToTime)
        } else {
            scrollManager.rollbackTo(rollbackToTime)
        }
    }

    fun buildSegment(): RecognitionRecord? {
        val list = scrollManager.lineInfo.lineStarts
        if (list.isEmpty()) return null
        val index = list.indexOfLast { it <= textIndex }.coerceAtLeast(0).coerceAtMost(list.lastIndex)

        // The window runs from one line before the match to six lines after it, clamped; with
        // starts [0,10,25,40] and textIndex 30, index is 2, start is 10 and end is 40.
        val start = (index - 1).coerceAtLeast(0)
        val end = (index + 6).coerceAtMost(list.lastIndex)

        return RecognitionRecord(
            matchIndex = index,
            startIndex = list[start],
            endIndex = list[end]
        )
    }

    /** 开始/暂停/重置 */
    fun applyStatus(newStatus: PlayStatus) {
        when (newStatus) {
            PlayStatus.PLAYING -> {
                if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
                    // AI滚动不统一开始，AI滚动在onRecognized
                } else {
                    // An early return while already scrolling leaves isPlaying unchanged.
                    if (scrollManager.isScrolling()) return
                    if (lastCalcResult == null) {
                        textCalculator.calculate()
                    }
                    scrollManager.startScroll()
                }
                isPlaying = true
            }

            PlayStatus.STOP -> {
                if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
                    // AI滚动在onRecognized
                } else {
                    if (scrollManager.isScrolling()) {
                        scrollManager.pauseScroll()
                    }
                }
                isPlaying = false
                // Stopping also clears the matcher state used by onRecognized.
                matchUtil.reset()
            }

            PlayStatus.RESET -> {
                // In AI modes the highlight is cleared before the scroll manager resets, which it
                // does for every mode.
                if (scrollModel == RecordMode.AI || scrollModel == RecordMode.FREE_AI) {
                    setScrollIndex(0)
                }
                scrollManager.resetScroll()
                isPlaying = false
            }

            else -> Unit
        }
    }

    /** 进度/状态 */
    fun isAutoScrolling(): Boolean = scrollManager.isAutoScrolling()

    /**
     * Auto-scroll publishes on each line change; any other scroll change is debounced through
     * checkScrollEndRunnable.
     */
    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        if (ModeTracker.currentModeId() != mode.id) {
            return
        }
        if (scrollManager.isScrolling()) {
            val index = scrollManager.currentLine()
            if (index != lastIndex) {
                lastIndex = index
                publishStatus()
            }
        } else {
            lastScrollTime = Calendar.getInstance().timeInMillis
            handler.removeCallbacks(checkScrollEndRunnable)
            handler.postDelayed(checkScrollEndRunnable, scrollCheckDelay)
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Spacers and line offsets depend on the view size, so they are recalculated.
        textCalculator.calculate()
    }

    /** 设置 */
    fun stopScrolling() {
        scrollManager.stop()
    }

    fun setMode(value: ScrollMode) {
        this.mode = value
    }

    fun currentTextIndex(): Int = textIndex

    /** 阅读位置上的文字：AI 滚动时识别到的位置，否则阅读位置所在行的首字 */
    fun readingTextIndex(): Int =
        maxOf(textIndex, scrollManager.lineInfo.lineStarts.getOrElse(scrollManager.currentLine()) { 0 })

    fun setTextIndex(index: Int) {
        setScrollIndex(index)
    }

    fun setScrollIndex(index: Int = textIndex) {
        val text = draftText.text.toString()
        // Clamps into 0..length, e.g. 120 on a 100-character text becomes 100, and always
        // re-renders, but tells the scroll manager only when the index changes.
        val clamped = index
            .coerceAtLeast(0)
            .coerceAtMost(text.length)

        renderText(text, clamped)
        if (textIndex != clamped) {
            textIndex = clamped
            scrollManager.updateTextIndex(textIndex)
        }
    }

    fun setScrollDraftListener(listener: ScrollListener) {
        this.scrollDraftListener = listener
        scrollManager.setScrollDraftListener(listener)
    }

    fun setScrollModel(scrollModel: RecordMode) {
        if (this.scrollModel == scrollModel) return
        this.scrollModel = scrollModel
    }

    fun setScrollSpeed(speed: Int) {
        // Recalculates only when the speed actually changes.
        if (textCalculator.speed != speed) {
            textCalculator.speed = speed
            textCalculator.calculate()
        }
    }

    fun setFontSize(size: Float, unit: Int = TypedValue.COMPLEX_UNIT_SP) {
        draftText.setTextSize(unit, size)
    }

    fun applyTheme(colorMode: ColorMode, fontColor: String) {
        // A theme change re-renders so the highlight takes the new color; Color.parseColor throws
        // IllegalArgumentException for an unparseable fontColor.
        if (this.colorMode != colorMode) {
            this.colorMode = colorMode
            // 高亮色随主题变化，触发一次刷新
            setScrollIndex()
        }
        getDraftView().getDraftText().setTextColor(Color.parseColor(fontColor))
    }

    fun scrollToProgress(progress: Float) {
        // The target is range times progress, e.g. 2000 × 0.25 = 500; auto-scroll is paused around
        // the jump and restarted.
        val targetY = (scrollManager.scrollRange() * progress).toInt()
        if (scrollManager.isScrolling()) {
            scrollManager.pauseScroll()
            scrollTo(scrollX, targetY)
            scrollManager.startScroll()
        } else {
            scrollTo(scrollX, targetY)
        }
    }

    fun renderText(text: String, index: Int) {
        //高亮
        val span = buildSpannedString {
            // Characters before index get the theme highlight color and the rest stay plain; index
            // 0 highlights nothing.
            if (index > 0) {
                val color = if (colorMode == ColorMode.MODE_LIGHT)
                    R.color.color_16C7B6
                else
                    R.color.color_8BE8FF
                inSpans(ForegroundColorSpan(ContextCompat.getColor(context, color))) {
                    append(text.substring(0, index))
                }
            }

            if (index < text.length) {
                append(text.substring(index))
            }
        }
        draftText.setText(span)
    }


}
