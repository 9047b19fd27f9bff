/*
 * A bottom-sheet settings panel that edits the shared recording config held by ConfigManager and
 * redraws itself from that config. User input from tabs, colour swatches, the read-line switch and
 * four RangeSeekBars is written through ConfigManager.changeConfig, and the config observer in
 * bindConfig then restyles every control, so the config, not the views, is the single source of
 * state. Font-size drags are throttled by a Handler-based scheme whose delay adapts to how long
 * updates take. Switching mode or orientation while recorded content exists asks for confirmation
 * first, because the change resets the RecordViewModel.
 */
package com.dorrerix.teleprompter.ui.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.jaygoo.widget.OnRangeChangedListener
import com.jaygoo.widget.RangeSeekBar
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.event.CheckFloatAIScrollEvent
import com.dorrerix.teleprompter.ui.detail.record.RecordViewModel
import app.modules.prompter.config.theme.ColorMode
import core.prompter.app.data.model.FontColor
import lib.prompter.app.model.scroll.RecordMode
import com.dorrerix.teleprompter.databinding.RecordConfigBinding
import app.project.prompter.config.ConfigManager
import com.dorrerix.base.ui.CommonConfirmDialog
import common.modules.app.util.TimeFormatter as TimeUtils
import com.dorrerix.base.utils.getDimenPx
import com.dorrerix.base.utils.setTextColorRes
import app.modules.prompter.utils.analytics.trackEvent
import com.dorrerix.base.utils.getScreenHeight
import com.dorrerix.base.utils.getScreenWidth
import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.limitHeight
import com.dorrerix.base.utils.setHeight
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.base.utils.setWidth
import com.dorrerix.base.utils.showTip
import com.dorrerix.base.utils.toast
import com.dorrerix.base.utils.visible
import kotlin.math.max
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

class RecordConfigDialog : BottomSheetDialogFragment(), OnRangeChangedListener {

    private var viewBinding: RecordConfigBinding? = null
    /**
     * Valid only between onCreateView and onDestroyView; any access outside that window throws.
     */
    private val binding get() = viewBinding!!
    /**
     * Throws if ConfigManager has not published a config yet.
     */
    private val config get() = ConfigManager.config.value!!

    private val viewModel by activityViewModels<RecordViewModel>()

    /**
     * Lower bound in milliseconds for the adaptive font-size throttle delay.
     */
    private val minDelay = 100L
    private val handler = Handler(Looper.getMainLooper())
    /**
     * True from the moment a throttled font-size write is made until updateRunnable runs, blocking
     * further throttled writes in that window.
     */
    private var updatePending = false
    private var updateDelay = minDelay
    private var lastUpdateTime: Long = 0
    /**
     * Latest font-size slider value; -1 until the slider is first touched.
     */
    private var draftSize: Int = -1
    private val updateRunnable = Runnable { updateDelay() }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // The fragment's view is placed inside the sheet container, so its parent is cleared
            // to transparent once shown, letting the layout's own background show.
            setOnShowListener {
                val bottomSheet = view?.parent as? ViewGroup
                bottomSheet?.setBackgroundColor(Color.TRANSPARENT)
            }
        }
    }

    /**
     * Resets the view model only when the mode actually changes, then writes the new mode; the AI
     * event is posted even if AI is already selected.
     */
    private fun setModel(recordMode: RecordMode) {
        if (recordMode == RecordMode.AI) {
            EventBus.getDefault().post(CheckFloatAIScrollEvent())
        }
        if (config.scrollModel != recordMode) {
            viewModel.reset()
        }
        ConfigManager.changeConfig {
            scrollModel = recordMode
        }
    }

    private fun setupListeners() {
        binding.apply {

            tvLinear.setOnClick {
                context?.trackEvent("non-record-set-Normal")
                // With no recorded videos the mode switches at once; otherwise a confirmation
                // dialog warns that recorded content will be cleared.
                if (viewModel.videoInfoLive.value.isNullOrEmpty()) {
                    setModel(RecordMode.LINEAR)
                } else {
                    CommonConfirmDialog(requireContext(), "切换提词方式将清空已录制的内容", clickConfirm = {
                        setModel(RecordMode.LINEAR)
                    }).show()
                }
            }


            tvAIRecog.setOnClick {
                context?.trackEvent("non-record-set-AI")
                // Speed adjusting is cleared before entering AI mode, where speed has no effect.
                ConfigManager.setAdjustingSpeed(false)
                if (viewModel.videoInfoLive.value.isNullOrEmpty()) {
                    setModel(RecordMode.AI)
                } else {
                    CommonConfirmDialog(requireContext(),
                        "切换提词方式将清空已录制的内容",
                        clickConfirm = { setModel(RecordMode.AI) }).show()
                }
            }

            // Consumes every touch event and shows the speed hint toast on release; bindConfig
            // makes this view visible only in AI modes.
            tipsSpeed.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    context?.toast("AI提词无需调速")
                }
                true
            }

            // All four sliders share this fragment as listener; onSeekChanged tells them apart by
            // identity.
            sbSpeed.setOnRangeChangedListener(this@RecordConfigDialog)
            sbFontSize.setOnRangeChangedListener(this@RecordConfigDialog)
            sbAlpha.setOnRangeChangedListener(this@RecordConfigDialog)
            sbCountdown.setOnRangeChangedListener(this@RecordConfigDialog)
            ivTextColorWhite.setOnClick {
                ConfigManager.changeConfig { fontColor = FontColor.WHITE }
            }
            ivTextColorYellow.setOnClick {
                ConfigManager.changeConfig { fontColor = FontColor.YELLOW }
            }
            ivTextColorGreen.setOnClick {
                ConfigManager.changeConfig { fontColor = FontColor.GREEN }
            }
            ivTextColorCyan.setOnClick {
                ConfigManager.changeConfig { fontColor = FontColor.CYAN }
            }
            ivTextColorBlack.setOnClick {
                ConfigManager.changeConfig { fontColor = FontColor.BLACK }
            }
            ivSwitchWhite.setOnClick {
                ConfigManager.changeConfig { draftMode = ColorMode.MODE_LIGHT }
            }
            ivSwitchBlack.setOnClick {
                ConfigManager.changeConfig { draftMode = ColorMode.MODE_DARK }
            }
            btnSwitchPortrait.setOnClick {
                // With system auto-rotate on, manual orientation is refused with a tip and nothing
                // changes.
                if (isAutoRotate()) {
                    requireActivity().showTip(
                        "您的设备已开启自动旋转，无需手动设置屏幕方向"
                    )
                    return@setOnClick
                }
                if (viewModel.videoInfoLive.value.isNullOrEmpty()) {
                    ConfigManager.changeConfig {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    }
                } else {
                    // Unlike setModel, this confirm path resets the view model on every
                    // confirmation before writing the orientation.
                    CommonConfirmDialog(requireContext(), "切换横竖屏状态将\n清空已录制的内容",
                        clickConfirm = {
                            viewModel.reset()
                            ConfigManager.changeConfig {
                                orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            }
                        }).show()
                }
            }
            btnSwitchLandscape.setOnClick {
                if (isAutoRotate()) {
                    requireActivity().showTip(
                        "您的设备已开启自动旋转，无需手动设置屏幕方向"
                    )
                    return@setOnClick
                }
                if (viewModel.videoInfoLive.value.isNullOrEmpty()) {
                    ConfigManager.changeConfig {
                        orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    }
                } else {

                    CommonConfirmDialog(requireContext(), "切换横竖屏状态将\n清空已录制的内容",

                        clickConfirm = {
                            viewModel.reset()
                            ConfigManager.changeConfig {
                                orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            }
                        }).show()
                }
            }
            // CompoundButton only notifies on a real state change, so bindConfig setting the same
            // value does not write back here.
            switchReadLine.setOnCheckedChangeListener { _, isChecked ->
                ConfigManager.changeConfig { onReadLine = isChecked }
            }
        }
    }

    override fun onRangeChanged(
        view: RangeSeekBar?, leftValue: Float, rightValue: Float, isFromUser: Boolean
    ) {
        // Programmatic setProgress calls from bindConfig are ignored here, which keeps the config
        // observer from feeding back into the config.
        if (!isFromUser) {
            return
        }
        view?.let {
            // The current adaptive delay is passed, so only font-size changes take the throttled
            // path; the other sliders write at once.
            onSeekChanged(view, leftValue.toInt(), updateDelay)
        }
    }

    override fun onStartTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
        if (view == binding.sbSpeed) {
            // Flags that the speed slider is being dragged; cleared again in onDismiss or when AI
            // mode is chosen.
            ConfigManager.setAdjustingSpeed(true)
        }
        view?.let {
            // No delay is passed, so a touch start writes the slider value immediately.
            onSeekChanged(view, view.leftSeekBar.progress.toInt())
        }
    }

    private fun onSeekChanged(view: RangeSeekBar, leftValue: Int, delay: Long = 0L) {
        when (view) {
            binding.sbSpeed -> ConfigManager.changeConfig { speed = leftValue }
            binding.sbFontSize -> {
                draftSize = leftValue
                // A zero delay means touch start or stop: any pending throttle is dropped and the
                // value is written now, so the final drag position is never lost.
                if (delay == 0L) {
                    cancelUpdate()
                    ConfigManager.changeConfig { draftSize = this@RecordConfigDialog.draftSize }
                } else {
                    scheduleUpdate(delay)
                }
            }

            binding.sbAlpha -> {
                ConfigManager.changeConfig {
                    // Maps slider 0–100 onto alpha 100–30; for example slider 50 gives 100 - 35 =
                    // 65.
                    alpha = 100 - (leftValue / 100f * 70).toInt()
                }
            }

            binding.sbCountdown -> {
                ConfigManager.changeConfig {
                    // The slider is one above the stored seconds, so slider 4 stores a 3-second
                    // countdown.
                    countdownTime = leftValue - 1
                }
            }
        }
    }

    override fun onStopTrackingTouch(view: RangeSeekBar?, isLeft: Boolean) {
        // Commits the resting slider value with no delay, covering values skipped while a
        // throttled write was pending.
        view?.let { onSeekChanged(view, view.leftSeekBar.progress.toInt()) }
    }

    /**
     * Acts as a toggle: dismisses if already added, otherwise shows with the class's simple name
     * as tag.
     */
    fun showIfNeeded(manager: FragmentManager) {
        Timber.d("testccc   show:$isAdded")
        if (isAdded) {
            dismiss()
        } else {
            show(manager, RecordConfigDialog::class.java.simpleName)
        }
    }

    private fun updateEstimate(totalSecond: Int) {
        // In AI modes bindConfig already set a fixed text, so the estimate is left alone.
        if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
            return
        }
        binding.tvEstimate.text = SpannedString(SpannableStringBuilder().apply {
            append("预计需 ")
            val start = length
            append(TimeUtils.formatDuration(totalSecond))
            // Only the formatted duration between start and the current length is bolded.
            setSpan(
                StyleSpan(Typeface.BOLD),
                start,
                length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            append(" 录制完成")
        })
    }

    private fun setIndicator(imageView: ImageView, isSelect: Boolean) {
        if (isSelect) {
            imageView.setBackgroundResource(R.drawable.icon_design)
            imageView.isSelected = true
        } else {
            imageView.background = null
            imageView.isSelected = false
        }
    }

    /**
     * Reads the system auto-rotate setting, treating a missing value as off.
     */
    private fun isAutoRotate() = Settings.System.getInt(
        requireContext().contentResolver, Settings.System.ACCELEROMETER_ROTATION, 0
    ) == 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Frameless style so the sheet draws only what the layout and BaseBottomSheetDialog theme
        // provide.
        setStyle(STYLE_NO_FRAME, R.style.BaseBottomSheetDialog)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        viewBinding = RecordConfigBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroy() {
        // Removes a queued updateRunnable so it cannot run after the fragment is gone.
        cancelUpdate()
        super.onDestroy()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewBinding = null
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Dismissal always ends any speed adjustment, even if touch tracking never stopped.
        ConfigManager.setAdjustingSpeed(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adjustSheetLayout(view)
        // Tapping the full-screen root dismisses, while the empty click on clBody consumes taps
        // inside the panel so they do not reach the root.
        binding.root.setOnClick { dismiss() }
        binding.clBody.setOnClick {}
        setupListeners()
        // Listeners are set before observing, so the first bindConfig pass finds them; slider
        // callbacks from it are filtered by isFromUser.
        observeData()
    }

    private fun adjustSheetLayout(view: View) {
        val sheetDialog = dialog as BottomSheetDialog
        (view.parent as View).layoutParams.height = LayoutParams.MATCH_PARENT
        val behavior = sheetDialog.behavior
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        val screenHeight = requireContext().getScreenHeight()
        val screenWidth = requireContext().getScreenWidth()
        // On a taller-than-wide screen the scroll area is capped at 70% of the height; otherwise
        // it takes the full screen height.
        if (screenHeight > screenWidth) {
            binding.scrollView.limitHeight(screenHeight * 0.7f)
        } else {
            binding.scrollView.setHeight(screenHeight)
        }
        // Width follows the configuration orientation: content width in portrait, a fixed
        // dimension in landscape.
        when (resources.configuration.orientation) {
            Configuration.ORIENTATION_PORTRAIT -> {
                binding.scrollView.setWidth(LayoutParams.WRAP_CONTENT)
            }

            Configuration.ORIENTATION_LANDSCAPE -> {
                binding.scrollView.setWidth(
                    requireContext().getDimenPx(R.dimen.recordSettingContainerWidth)
                )
            }
        }
    }

    /**
     * Leading-edge throttle: the first change in a window is written now, and later ones only
     * update draftSize until updateRunnable clears updatePending.
     */
    private fun scheduleUpdate(delay: Long) {
        if (updatePending) {
            return
        }

        updatePending = true
        ConfigManager.changeConfig { draftSize = this@RecordConfigDialog.draftSize }
        // Recorded so updateDelay can measure how late the runnable really ran.
        lastUpdateTime = SystemClock.uptimeMillis()
        handler.postDelayed(updateRunnable, delay)
    }

    private fun cancelUpdate() {
        updatePending = false
        handler.removeCallbacks(updateRunnable)
    }

    // Adapts the throttle delay to how long the last scheduled update actually took
    private fun updateDelay() {
        // Net effect is delay = elapsed - 50, floored at minDelay: with delay 100 and 180 ms
        // elapsed, diff is 30 and the delay becomes 130; with 110 ms elapsed, diff is -40 and the
        // delay stays at 100.
        val currentTime = SystemClock.uptimeMillis()
        val elapsedTime = currentTime - lastUpdateTime

        val diff = elapsedTime - updateDelay - 50

        updateDelay = max(updateDelay + diff, minDelay)
        Timber.d("耗时：${elapsedTime}  diff：${diff}，updateDelay:${updateDelay}")
        updatePending = false
    }

    private fun observeData() {
        // The range is in ms; the estimate shows seconds
        viewModel.realTimeRangeLive.observe(viewLifecycleOwner) { updateEstimate(it / 1000) }
        // Every config change, including those made from this panel, redraws the whole panel
        // through bindConfig.
        ConfigManager.config.observe(viewLifecycleOwner, ::bindConfig)
    }

    private fun bindConfig(entity: ConfigEntity) {
        //顶部 模式和模式描述
        when (entity.scrollModel) {
            // Both AI modes dim the speed controls and show the hint overlay, and replace the time
            // estimate with fixed text.
            RecordMode.AI, RecordMode.FREE_AI -> {
                binding.tvLinear.setBackgroundResource(R.drawable.bg_tab_unselect_record)
                binding.tvLinear.setTextColorRes(R.color.textColorPrimary)
                binding.tvAIRecog.setBackgroundResource(R.drawable.bg_tab_select_record)
                binding.tvAIRecog.setTextColorRes(R.color.white)
                binding.tvEstimate.text = "录制时间随语速变化"
                binding.tvSpeedTitle.alpha = 0.3f
                binding.tvSpeed.alpha = 0.3f
                binding.sbSpeed.alpha = 0.3f
                binding.tipsSpeed.visible()
            }

            else -> {
                binding.tvAIRecog.setBackgroundResource(R.drawable.bg_tab_unselect_record)
                binding.tvAIRecog.setTextColorRes(R.color.textColorPrimary)
                binding.tvLinear.setBackgroundResource(R.drawable.bg_tab_select_record)
                binding.tvLinear.setTextColorRes(R.color.white)
                binding.tvSpeedTitle.alpha = 1.0f
                binding.tvSpeed.alpha = 1.0f
                binding.sbSpeed.alpha = 1.0f
                binding.tipsSpeed.gone()
            }
        }
        //语速
        val seekProgress = entity.speed
        binding.tvSpeed.text = resources.getString(R.string.config_speed, seekProgress)
        // setProgress is called only on a mismatch, avoiding redundant redraws while the user is
        // dragging.
        if (binding.sbSpeed.leftSeekBar.progress.toInt() != seekProgress) {
            binding.sbSpeed.setProgress(seekProgress.toFloat())
        }
        //字体大小
        val fontProgress = entity.draftSize
        binding.tvFontSize.text = resources.getString(R.string.config_font, fontProgress)
        if (binding.sbFontSize.leftSeekBar.progress.toInt() != fontProgress) {
            binding.sbFontSize.setProgress(fontProgress.toFloat())
        }
        //透明度
        val alphaProgress =
            ((100 - entity.alpha) / 70f * 100).toInt().coerceAtLeast(1)
        binding.tvAlpha.text = "$alphaProgress%"
        if (binding.sbAlpha.leftSeekBar.progress.toInt() != alphaProgress) {
            binding.sbAlpha.setProgress(alphaProgress.toFloat())
        }
        //浅色深色
        val mode = entity.draftMode
        setIndicator(binding.ivSwitchWhite, mode == ColorMode.MODE_LIGHT)
        setIndicator(binding.ivSwitchBlack, mode == ColorMode.MODE_DARK)
        //横竖屏
        val orientationMode = entity.orientation
        // Any orientation other than landscape, such as an unspecified one, highlights the
        // portrait button.
        if (orientationMode != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            binding.btnSwitchPortrait.setBackgroundResource(R.drawable.bg_tab_select_record)
            binding.btnSwitchPortrait.setTextColorRes(R.color.white)
            binding.btnSwitchLandscape.setBackgroundResource(R.drawable.bg_tab_unselect_record)
            binding.btnSwitchLandscape.setTextColorRes(R.color.textColorPrimary)
        } else {
            binding.btnSwitchPortrait.setBackgroundResource(R.drawable.bg_tab_unselect_record)
            binding.btnSwitchPortrait.setTextColorRes(R.color.textColorPrimary)
            binding.btnSwitchLandscape.setBackgroundResource(R.drawable.bg_tab_select_record)
            binding.btnSwitchLandscape.setTextColorRes(R.color.white)
        }
        //字体颜色
        val fontMode = entity.fontColor
        setIndicator(binding.ivTextColorWhite, fontMode == FontColor.WHITE)
        setIndicator(binding.ivTextColorBlack, fontMode == FontColor.BLACK)
        setIndicator(binding.ivTextColorYellow, fontMode == FontColor.YELLOW)
        setIndicator(binding.ivTextColorGreen, fontMode == FontColor.GREEN)
        setIndicator(binding.ivTextColorCyan, fontMode == FontColor.CYAN)

        val countDown = entity.countdownTime
        binding.tvCountdown.text = "${countDown}s"
        // The slider sits one above the stored countdown, matching the offset applied in
        // onSeekChanged.
        if (binding.sbCountdown.leftSeekBar.progress.toInt() != countDown + 1) {
            binding.sbCountdown.setProgress(countDown + 1f)
        }
        binding.switchReadLine.isChecked = entity.onReadLine
    }
}
