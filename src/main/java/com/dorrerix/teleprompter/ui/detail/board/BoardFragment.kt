/*
 * Shows a draft script on the teleprompter board and runs its playback, countdown and
 * speech-driven scrolling. Clicks on the play button, remote keys and ScrollStateHub toggle events
 * all go through the same play-button click handler, which starts, stops or cancels playback in
 * PlayViewModel. LiveData from PlayViewModel, ConfigManager and ScrollStateHub then drive the UI,
 * and a play-status change starts or stops the speech recognizer that matches the scroll mode. The
 * fragment is that recognizer's listener, so recognized words and timeouts come back here and feed
 * the draft view. The binding, EventBus registration and observers all live from onViewCreated to
 * onDestroyView, and every view access assumes that window.
 */
package com.dorrerix.teleprompter.ui.detail.board

import android.content.Context
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.dorrerix.base.utils.click
import com.dorrerix.base.utils.getStatusBarHeight
import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.isFullScreen
import com.dorrerix.base.utils.launch
import com.dorrerix.base.utils.setPaddingTop
import com.dorrerix.base.utils.setVisibleIf
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.toast
import com.dorrerix.base.utils.updateMargins
import app.modules.prompter.config.theme.ColorMode
import lib.prompter.app.model.scroll.RecordMode
import com.dorrerix.teleprompter.databinding.BoardBinding
import app.project.prompter.event.HardwareKeyEvent
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.board.BoardViewModel
import com.app.prompter.feature.prompt.mode.ScrollMode
import com.app.prompter.feature.prompt.play.PlayViewModel
import com.app.prompter.feature.prompt.status.PlayStatus
import app.project.prompter.config.ConfigManager
import com.app.prompter.util.DeviceIdentity
import com.app.prompter.util.VipChecker
import com.dorrerix.base.utils.animateHide
import com.dorrerix.base.utils.animateShow
import com.dorrerix.base.utils.flash
import app.modules.prompter.utils.analytics.reportEvent
import app.modules.prompter.utils.analytics.trackEvent
import app.modules.prompter.utils.analytics.trackEventWith
import com.gyf.immersionbar.ImmersionBar
import com.gyf.immersionbar.ktx.statusBarHeight
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.manager.recognize.RecognizeStateAndResultListener
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.record.RecordViewModel
import com.dorrerix.teleprompter.ui.dialog.DraftEditDialog
import com.dorrerix.teleprompter.ui.dialog.RecordConfigDialog
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import com.dorrerix.logger.AppLogger as Logger
import java.util.Locale

/**
 * Two callback roles meet here: the speech recognizers get this fragment in onPlayStatusChanged,
 * and the draft view gets it as its scroll listener in initView.
 */
class BoardFragment : Fragment(), RecognizeStateAndResultListener, ScrollableDraftView.ScrollListener {

    companion object {
        fun newInstance(args: Bundle?): BoardFragment = BoardFragment().apply { arguments = args }
    }

    /**
     * Non-null only between onCreateView and onDestroyView; any callback that can arrive outside
     * that window must check it before calling requireBinding.
     */
    private var binding: BoardBinding? = null
    /**
     * The three activity-scoped models are shared with the host activity's other screens, so
     * recording progress, board status and draft text stay in step with them.
     */
    private val recordViewModel by activityViewModels<RecordViewModel>()
    private val boardViewModel by activityViewModels<BoardViewModel>()
    private val draftViewModel by activityViewModels<DraftViewModel>()
    /**
     * Fragment-scoped, so playback and countdown state belong to this board instance alone.
     */
    private val playViewModel by viewModels<PlayViewModel>()

    /**
     * During a countdown, Back cancels it. Otherwise the callback disables itself, re-dispatches
     * Back so the next handler or the default action runs, and then re-enables itself. Without the
     * disable step the dispatcher would call this same callback again.
     */
    private val backCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            if (playViewModel.countdownStatus.value == PlayStatus.PLAYING) {
                // 倒计时进行中时，返回键取消倒计时
                playViewModel.cancelCountdown()
            } else {
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
                isEnabled = true
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Passing the fragment as lifecycle owner makes the dispatcher use this callback only
        // while the fragment is started, and drops it when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backCallback)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = BoardBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Paired with the unregister in onDestroyView. EventBus rejects a second register of the
        // same subscriber, so this must stay tied to the view lifecycle.
        EventBus.getDefault().register(this)
        initView()
        initClick()
        initObserve()


        BaiDuSpeechRecognizeManager.bindLifecycle(lifecycle)
    }


    override fun onResume() {
        super.onResume()
        requireBinding().scrollableDraftText.getCalculator().refresh()
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen always stops playback; the playStatus observer then resets the
        // controls.
        playViewModel.stop()
    }


    override fun onDestroyView() {
        // Unregistered before the binding is cleared, so no hardware key event can reach onEvent
        // with a null binding.
        EventBus.getDefault().unregister(this)
        super.onDestroyView()
        binding = null
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: HardwareKeyEvent) {
        // Events of any other type are ignored, so each physical press acts at most once.
        if (event.type != 2) return

        // These keys (a Bluetooth remote's volume or media button) press the play button, with a
        // blink: they start and stop playback as a tap does.
        when (event.keyCode) {
            KeyEvent.KEYCODE_UNKNOWN, KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN -> {
                requireBinding().playBtn.flash()
                requireBinding().playBtn.performClick()
            }
        }
    }

    /**
     * Recognizer callbacks are moved onto lifecycleScope, which runs on the main thread and is
     * cancelled with the fragment.
     */
    override fun onStartRecord() {
        lifecycleScope.launch {
            this@BoardFragment.context?.toast("请念台词，自动滚屏")
        }
    }

    override fun onStopRecord(code: Int) {
        lifecycleScope.launch {
            // A recognizer stop with any code ends playback, and the UI follows through the
            // playStatus observer.
            playViewModel.stop()
        }
    }

    override fun onTimeoutExit() {
        // Posted to the UI thread because this callback may come from a worker thread. Once
        // detached there is no activity, and showIdleTips checks for a view.
        activity?.runOnUiThread { showIdleTips() }
    }

    override fun onIndexChanged(time: Int) {
        // Progress callbacks from the draft view may arrive after detach, when the activity-scoped
        // model can no longer be reached.
        if (!isAdded) {
            return
        }
        recordViewModel.setProgress(time)
    }

    /**
     * Each recognized word is handed to the draft view on the main thread; the view matches it
     * against the text.
     */
    override fun result(word: String) {
        lifecycleScope.launch {
            Logger.debug("testccc   word:$word")
            requireBinding().scrollableDraftText.onRecognized(word)
        }
    }

    /**
     * Throws outside the view lifecycle; callers that may run late check binding first.
     */
    private fun requireBinding(): BoardBinding = binding!!

    /**
     * Read fresh from ConfigManager on every access, so a setting changed a moment ago applies at
     * once; it assumes the config has already loaded.
     */
    private val config: ConfigEntity get() = ConfigManager.config.value!!

    private fun initClick() {
        requireBinding().playBtn.click {
            requireBinding().tvTips.gone()
            // Three cases, in this order: while playing, a click stops; during a countdown, it
            // cancels; otherwise it launches the start path. Only that launch carries the
            // "Board_start" tracking, so the event is logged even when the permission or VIP check
            // below returns early.
            if (playViewModel.playStatus.value == PlayStatus.PLAYING) {
                playViewModel.stop()
            } else if (playViewModel.countdownStatus.value == PlayStatus.PLAYING) {
                playViewModel.cancelCountdown()
            } else lifecycleScope.launch {
                // Both AI modes need the recognizer permission before anything else, and
                // ScrollStateHub is prepared only for them, just before start.
                if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
                    if (!BaiDuSpeechRecognizeManager.checkPermission()) {
                        return@launch
                    }
                }
                if (!VipChecker.check(requireContext(), VipActivity.FromSource.BOARD)) {
                    return@launch
                }
                if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
                    ScrollStateHub.prepare()
                }
                playViewModel.start()
            }.also {
                // analyse
                trackEvent("Board_start")
            }
        }
        // The icon and the two long-press targets open the same edit dialog; the analytics "way"
        // field tells icon from gesture.
        requireBinding().ivEditor.click {
            val dialog = DraftEditDialog.create()
            dialog.showDialog(parentFragmentManager)
            trackEventWith("non-recording-edit", mapOf("way" to "icon"))
        }
        requireBinding().scrollableDraftText.getDraftView().getDraftText().setOnLongClickListener {
            val dialog = DraftEditDialog.create()
            dialog.showDialog(parentFragmentManager)
            trackEventWith("non-recording-edit", mapOf("way" to "gesture"))
            true
        }
        // The first child of the scroll view also opens the editor, so a long press on the area
        // around the text works as well.
        requireBinding().scrollableDraftText.getChildAt(0).setOnLongClickListener {
            val dialog = DraftEditDialog.create()
            dialog.showDialog(parentFragmentManager)
            trackEventWith("non-recording-edit", mapOf("way" to "gesture"))
            true
        }
        requireBinding().btnLeft.click {
            playViewModel.rewind()
        }
        requireBinding().btnRight.click {
            // Only the stored flag flips here; onConfigChanged then swaps the mirror icon and the
            // text orientation.
            ConfigManager.changeConfig {
                boardMirror = !boardMirror
            }
        }
    }

    private fun initObserve() {
        // Every observer is bound to viewLifecycleOwner, so none fires after the binding is
        // cleared.
        draftViewModel.initialContent.observe(viewLifecycleOwner) { text ->
            // 设置草稿文本
            setDraftText(text)
        }
        playViewModel.playStatus.observe(viewLifecycleOwner) {
            onPlayStatusChanged(it)
        }
        playViewModel.countdownStatus.observe(viewLifecycleOwner) {
            onCountdownStatus(it)
        }

        playViewModel.countdownValue.observe(viewLifecycleOwner) {
            onCountdownTick(it)
        }

        // Runs once with the current config when the view is created, which applies theme, speed,
        // size and mirror before first display.
        ConfigManager.config.observe(viewLifecycleOwner) {
            onConfigChanged(it)
        }

        ConfigManager.readLineTop.observe(viewLifecycleOwner) {
            onReadLineTopChanged(it)
        }

        ConfigManager.scrollStopped.observe(viewLifecycleOwner) {
            onScrollStoppedChanged(it)
        }

        ScrollStateHub.scrollProgress.observe(viewLifecycleOwner) {
            onScrollProgressChanged(it)
        }

        ScrollStateHub.scrollText.observe(viewLifecycleOwner) {
            onScrollTextChanged(it)
        }

        // The toggle's value is not used; any emission acts as a play-button click.
        ScrollStateHub.togglePlayEvent.observe(viewLifecycleOwner) {
            onSwitchRequested(it)
        }
    }

    private fun initView() {
        requireBinding().scrollableDraftText.setScrollDraftListener(this)
        // In full-screen mode the title margin is set after layout via post; otherwise
        // ImmersionBar offsets the title bar. init must come after either setup.
        val bar = ImmersionBar.with(this)
        if (requireActivity().isFullScreen()) {
            requireBinding().titleLayout.post {
                postTitleMargin()
            }
        } else {
            bar.titleBarMarginTop(requireBinding().titleLayout)
        }
        bar.init()
        // The back icon goes through the dispatcher, so backCallback still gets to cancel a
        // running countdown.
        requireBinding().titleLayout.setTitleAndClicks(title = "", {
            requireActivity().onBackPressedDispatcher.onBackPressed()
        }, rightClick = {
            RecordConfigDialog().showIfNeeded(parentFragmentManager)
            trackEvent("non-recording-text-setting")
        }
        )

        // Puts the draft view into the board behavior before any config or status is applied to
        // it.
        requireBinding().scrollableDraftText.setMode(ScrollMode.Board)
    }

    private fun setDraftText(text: String) {
        requireBinding().scrollableDraftText.getDraftView().getDraftText().setText(text)
    }

    /**
     * Routes recognition by mode. FREE_AI, or the local recognizer flag from ScrollStateHub, uses
     * the custom recognizer; plain AI uses the Baidu one; any other mode starts none. Starts are
     * launched as coroutines, while stops run at once.
     */
    private fun onPlayStatusChanged(status: PlayStatus) {
        requireBinding().scrollableDraftText.applyStatus(status)
        val isPlaying = status == PlayStatus.PLAYING
        setPlayingUi(isPlaying)
        // 如果是自由演讲模式将走这里
        if (config.scrollModel == RecordMode.FREE_AI || ScrollStateHub.useLocalRecognizer()) {
            if (isPlaying) {
                lifecycleScope.launch {
                    CustomSpeechRecognizeManager.startRecognize(this@BoardFragment)
                }
            } else {
                CustomSpeechRecognizeManager.stopRecognize(true)
            }
        } else {
            // 如果要提词的话，那么将根据语音匹配到当前文本的内容
            if (config.scrollModel == RecordMode.AI) {
                if (isPlaying) {
                    lifecycleScope.launch {
                        BaiDuSpeechRecognizeManager.startAudioRecognize(this@BoardFragment)
                    }
                } else {
                    BaiDuSpeechRecognizeManager.cancelAudioRecognize()
                }
            }
        }
        if (isPlaying) {
            // 上报当前提词配置
            onRecordStarted()
        }
        // The hub's status object is changed in place and then turned into the board status, so
        // the floating screen and this board report the same play state. The status value must be
        // non-null by now.
        val status = ScrollStateHub.statusLive.value!!.apply {
            setPlay(isPlaying)
        }
        boardViewModel.updateStatus(boardViewModel.toStatus(status))
    }

    private fun onCountdownStatus(status: PlayStatus?) {
        // STOP hides the counter but keeps the playing layout; only CANCEL brings back the idle
        // controls. A null or other status changes nothing.
        when (status) {
            PlayStatus.PLAYING -> {
                requireBinding().tvCountdown.animateShow()
                setPlayingUi(true)
            }

            PlayStatus.STOP -> {
                requireBinding().tvCountdown.animateHide()
                setPlayingUi(true)
            }

            PlayStatus.CANCEL -> {
                requireBinding().tvCountdown.animateHide()
                setPlayingUi(false)
            }

            else -> {}
        }
    }

    private fun onCountdownTick(seconds: Int?) {
        requireBinding().tvCountdown.text = seconds.toString()
    }

    private fun onConfigChanged(entity: ConfigEntity) {
        when (config.draftMode) {
            ColorMode.MODE_LIGHT -> requireBinding().boardBackground.setBackgroundResource(R.drawable.wight_toolbox_bg_light)
            else -> requireBinding().boardBackground.setBackgroundResource(R.drawable.wight_toolbox_bg)
        }
        requireBinding().scrollableDraftText.applyTheme(config.draftMode, config.fontColor.color)
        // Alpha is stored as a percentage, so 80 becomes 0.8f.
        requireBinding().boardBackground.alpha = config.alpha / 100f
        requireBinding().scrollableDraftText.setScrollSpeed(config.speed)
        requireBinding().scrollableDraftText.setFontSize(
            config.draftSize.toFloat()
        )
        requireBinding().scrollableDraftText.setScrollModel(config.scrollModel)
        requireBinding().btnRight.setCompoundDrawablesRelativeWithIntrinsicBounds(
            0,
            if (config.boardMirror) R.drawable.ic_mirror_2 else R.drawable.ic_mirror,
            0,
            0
        )
        // The scroll view is flipped vertically, not horizontally, with scaleY of -1.
        requireBinding().scrollableDraftText.scaleY = if (config.boardMirror) -1.0F else 1.0F

        requireBinding().tvLine.setVisibleIf(config.onReadLine)
    }

    private fun onReadLineTopChanged(top: Int) {
        // The read-line marker follows the top offset that ConfigManager publishes.
        requireBinding().tvLine.updateMargins(top)
    }

    private fun postTitleMargin() {
        // Runs from a posted Runnable, which can fire after the view is gone.
        if (binding == null) return
        // Status bar height from two helpers is applied both as top padding and as top margin.
        requireBinding().titleLayout.setPaddingTop(requireContext().getStatusBarHeight())
        requireBinding().titleLayout.updateMargins(statusBarHeight)
    }


    private fun showIdleTips() {
        // Reached from the recognizer's timeout callback, which can come after the view is
        // destroyed.
        if (binding == null) return
        // The next play-button click hides this tip again.
        requireBinding().tvTips.text = "5分钟未使用，已自动暂停"
        requireBinding().tvTips.show()
    }

    private fun onScrollProgressChanged(progress: Float) {
        // Progress from ScrollStateHub is applied only while this screen is resumed, so a board in
        // the background does not scroll.
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            requireBinding().scrollableDraftText.scrollToProgress(progress)
        }
    }


    private fun onScrollTextChanged(command: String) {
        // "next"/"last" from the remote move one line, as on the floating tab
        requireBinding().scrollableDraftText.onVoiceCommand(command)
    }

    private fun onSwitchRequested(requested: Boolean) {
        if (lifecycle.currentState == Lifecycle.State.RESUMED) {
            // A real click runs the full handler, including the permission and VIP checks.
            requireBinding().playBtn.performClick()
        }
    }

    private fun onScrollStoppedChanged(stopped: Boolean) {
        // The order matters: scrolling halts while stopped is true, and the position is reset when
        // it turns false.
        requireBinding().scrollableDraftText.apply {
            // Scrolling halts while the speed is adjusted and restarts from the reset position
            // once that ends.
            if (stopped) {
                stopScrolling()
            } else {
                resetScrollPosition()
            }
        }
    }

    private fun onRecordStarted() {
        // Reports the config at play start. For example, orientation 0 is sent as "horizontal" and
        // anything else as "vertical", and only AI counts as "AI", so FREE_AI is sent as "normal".
        requireContext().reportEvent(
            "Board_status",
            mapOf(
                "text-colour" to config.fontColor.name.lowercase(Locale.ROOT),
                "countdown" to config.countdownTime.toString(),
                "scrollspeed" to config.speed.toString(),
                "word" to config.draftSize.toString(),
                "colour" to if (config.draftMode == ColorMode.MODE_LIGHT) "white" else "black",
                "orientation" to if (config.orientation == 0) "horizontal" else "vertical",
                "mode" to if (config.scrollModel == RecordMode.AI) "AI" else "normal",
                "mirror" to if (config.boardMirror) "on" else "off",
                "identity" to DeviceIdentity.identity(),
                "ReadTipLine" to if (config.onReadLine) "on" else "off"
            )
        )
    }


    /**
     * Playing hides the config icon, the rewind and mirror buttons, the controller bar and the
     * host's tabs; idle shows them again. The cast needs the host to be TeleprompterHostActivity.
     */
    private fun setPlayingUi(isPlaying: Boolean) {

        if (isPlaying) {
            requireBinding().playBtn.setBackgroundResource(R.drawable.bg_button_green)
            requireBinding().playBtn.text = "停止提词"
            requireBinding().titleLayout.ivRight.hide()
            requireBinding().btnLeft.hide()
            requireBinding().btnRight.hide()
            (requireActivity() as TeleprompterHostActivity).setTabLayoutVisible(
                false
            )
            requireBinding().boardController.hide()
        } else {
            requireBinding().playBtn.setBackgroundResource(R.drawable.bg_button_color_primary)
            requireBinding().playBtn.text = "开始提词"
            requireBinding().titleLayout.ivRight.show()
            requireBinding().btnLeft.show()
            requireBinding().btnRight.show()
            (requireActivity() as TeleprompterHostActivity).setTabLayoutVisible(
                true
            )
            requireBinding().boardController.show()
        }
    }
}
