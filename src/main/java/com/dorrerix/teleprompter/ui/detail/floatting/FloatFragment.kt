/*
 * Shows a preview of the current draft and lets the user start or stop a floating teleprompter
 * window that plays it. onViewCreated runs setupViews, then observeLiveData, then
 * bindClickListeners. Observers restyle and scroll the preview from ConfigManager, DraftViewModel
 * and ScrollStateHub. The play button runs openFloatService, a coroutine that checks VIP, overlay,
 * speech and accessibility access in turn before FloatPlayController.startFloating. Floating state
 * comes back through FloatingEvent and setFloatingState, which swaps the button label and hides
 * the preview. accessibilityDialog and awaitingAccessibilityService are set by
 * checkAccessibilityService and cleared in onResume.
 */
package com.dorrerix.teleprompter.ui.detail.floatting

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.permissionx.guolindev.PermissionX
import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.service.MyAccessibilityService
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.record.RecordViewModel
import com.dorrerix.teleprompter.ui.dialog.DraftEditDialog
import com.dorrerix.teleprompter.ui.dialog.FloatingRatioSettingDialog
import com.dorrerix.teleprompter.ui.dialog.OpenOtherAppSettingDialog
import com.dorrerix.teleprompter.ui.dialog.RecordConfigDialog
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import com.dorrerix.teleprompter.utils.DeviceInfo
import com.dorrerix.base.utils.hasStatusBarOverlap
import com.dorrerix.base.utils.setViewVisible
import com.dorrerix.base.utils.hideView
import com.dorrerix.base.utils.showView
import com.dorrerix.base.utils.setPaddingValues
import com.dorrerix.base.utils.setMarginTopValue
import com.dorrerix.base.utils.setMargins
import com.dorrerix.base.utils.statusBarHeight
import com.dorrerix.base.utils.showToast
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.base.utils.launchTask
import app.modules.prompter.config.theme.ColorMode
import common.core.app.config.model.RatioMode
import lib.prompter.app.model.scroll.RecordMode
import com.dorrerix.teleprompter.databinding.FloatBinding
import app.project.prompter.config.ConfigManager
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.mode.ScrollMode
import common.core.app.ui.dialog.AccessibilityPermissionDialog
import common.core.app.ui.dialog.PermissionRationale
import com.app.prompter.util.VipChecker
import com.dorrerix.teleprompter.utils.ApplicationChecker
import app.modules.prompter.utils.analytics.Analytics
import com.dorrerix.base.utils.ContextUtils
import common.core.app.event.FloatingEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import kotlin.coroutines.resume
import kotlinx.coroutines.delay
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * As the draft view's ScrollListener, it forwards each index change from the preview to the shared
 * RecordViewModel through onIndexChanged.
 */
class FloatFragment : Fragment(), ScrollableDraftView.ScrollListener {

    companion object {
        fun newInstance(args: Bundle?): FloatFragment = FloatFragment().apply { arguments = args }
    }

    /**
     * Non-null only between onCreateView and onDestroyView; reading binding outside that window
     * throws from the !! in its getter.
     */
    private var _binding: FloatBinding? = null
    private val binding: FloatBinding
        get() = _binding!!

    /**
     * Set when the accessibility prompt is shown and cleared in onResume after the user comes back
     * from system settings.
     */
    private var accessibilityDialog: AccessibilityPermissionDialog? = null
    private var awaitingAccessibilityService = false

    /**
     * activityViewModels scopes both view models to the host activity, so other screens of the
     * same activity share their state.
     */
    private val draftViewModel: DraftViewModel by activityViewModels()
    /**
     * Re-reads ConfigManager's current value on every access and throws if no config has been
     * published yet.
     */
    private val config: ConfigEntity
        get() = ConfigManager.config.value!!

    private val recordViewModel: RecordViewModel by activityViewModels()

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Registering with the fragment as lifecycle owner lets the dispatcher drop the callback
        // when the fragment is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(this, backPressCallback)
    }

    private val backPressCallback = object : OnBackPressedCallback(true) {
        override fun handleOnBackPressed() {
            // While a floating window is active, back is consumed and only a toast is shown, so
            // the screen cannot be left mid-float.
            if (FloatPlayController.isFloating(requireContext())) {
                requireContext().showToast("请先停止悬浮")
            } else {
                // The callback disables itself so the dispatcher passes this press to the next
                // handler instead of calling back here. It then re-enables itself so the next
                // press is intercepted again.
                isEnabled = false
                activity?.onBackPressedDispatcher?.onBackPressed()
                isEnabled = true
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FloatBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
    }

    /**
     * MAIN thread mode is needed because setFloatingState changes views;
     * lifecycle.addObserver(EventBusObserver()) in setupViews is added alongside this subscriber.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: FloatingEvent) {
        setFloatingState(event.isFloating)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // setupViews runs first so the scroll listener and Float mode are set before the observers
        // push content and config into the draft view.
        setupViews()
        observeLiveData()
        bindClickListeners()
    }

    private fun bindClickListeners() {
        binding.playBtn.setOnClick {
            // The button label doubles as state: setFloatingState writes exactly "开始悬浮" or "停止悬浮",
            // so both places must change together.
            if (binding.playBtn.text == "开始悬浮") {
                if (VipChecker.check(requireContext(), VipActivity.FromSource.FLOAT)) {
                    openFloatService()
                }
            } else {// 如果当前处于悬浮状态，停止悬浮
                FloatPlayController.stopFloating(requireContext())
                // The calculator is refreshed after stopping, as it is again in onResume.
                binding.scrollableDraftText.getCalculator().refresh()
            }
        }

        // 打开其他应用设置
        binding.btnLeft.setOnClick {
            OpenOtherAppSettingDialog().show(parentFragmentManager, null)
        }

        // 悬浮比例调整
        binding.btnRight.setOnClick {
            FloatingRatioSettingDialog().show(parentFragmentManager, null)
        }

        // 编辑草稿内容
        binding.ivEditor.setOnClick {
            DraftEditDialog.create().showDialog(parentFragmentManager)
            // The "way" parameter separates the icon entry ("icon") from the two long-press
            // entries ("gesture").
            Analytics.trackEventWithParams(this, "non-recording-edit", mapOf("way" to "icon"))
        }

        // 长按文本区域进入编辑
        binding.scrollableDraftText.getDraftView().getDraftText().setOnLongClickListener {
            DraftEditDialog.create().showDialog(parentFragmentManager)
            Analytics.trackEventWithParams(this, "non-recording-edit", mapOf("way" to "gesture"))
            true
        }

        // 长按滚动容器区域进入编辑
        binding.scrollableDraftText.getChildAt(0).setOnLongClickListener {
            DraftEditDialog.create().showDialog(parentFragmentManager)
            Analytics.trackEventWithParams(this, "non-recording-edit", mapOf("way" to "gesture"))
            // Returning true consumes the long press so no click is delivered after it.
            true
        }
    }

    /**
     * 观察并处理LiveData的变化，包括配置更新、滚动状态、草稿内容等
     */
    private fun observeLiveData() {
        // openFloatService also reads this value with !!, so floating can only start after
        // initialContent has been set.
        draftViewModel.initialContent.observe(viewLifecycleOwner) { initialContent ->
            binding.scrollableDraftText.getDraftView().getDraftText().text = initialContent
        }

        // 监听配置变化并应用
        ConfigManager.config.observe(viewLifecycleOwner) { config ->
            applyConfig(config)
        }

        ConfigManager.readLineTop.observe(viewLifecycleOwner) { lineTop ->
            applyLineOffset(lineTop)
        }

        // true halts scrolling; false resets the preview to its starting scroll position.
        ConfigManager.scrollStopped.observe(viewLifecycleOwner) { stopped ->
            if (stopped) binding.scrollableDraftText.stopScrolling()
            else binding.scrollableDraftText.resetScrollPosition()
        }

        // 仅在界面处于前台时同步滚动进度
        ScrollStateHub.scrollProgress.observe(viewLifecycleOwner) { progress ->
            if (lifecycle.currentState == Lifecycle.State.RESUMED) {
                binding.scrollableDraftText.scrollToProgress(progress)
            }
        }

        // 观察文本更新
        ScrollStateHub.scrollText.observe(viewLifecycleOwner) { text ->
            binding.scrollableDraftText.onVoiceCommand(text)
        }
    }

    /**
     * 配置视图的基本设置，如沉浸式状态栏、标题栏等
     */
    private fun setupViews() {
        // Build.VERSION_CODES.S is API 31, so the tip appears only on API 32 and above for the
        // target device. The safe call on deviceTipLayout means some layout variants lack it.
        if (DeviceInfo.isTargetDevice() && Build.VERSION.SDK_INT > Build.VERSION_CODES.S) {
            binding.deviceTipLayout?.showView()
        }

        binding.scrollableDraftText.setScrollDraftListener(this)

        ImmersionBar.with(this)
            .apply {
                if (requireActivity().hasStatusBarOverlap()) {
                    // The margin is applied in a posted runnable, and the _binding check skips it
                    // if the view was destroyed before the runnable ran.
                    binding.titleLayout.post {
                        if (_binding == null) return@post
                        binding.titleLayout.setMarginTopValue(
                            statusBarHeight(requireContext())
                        )
                        binding.titleLayout.setMargins(ImmersionBar.getStatusBarHeight(this@FloatFragment))
                    }
                } else {
                    // Without overlap, ImmersionBar itself offsets the title bar by the status bar
                    // height.
                    titleBarMarginTop(binding.titleLayout)
                }
            }
            .init()

        lifecycle.addObserver(EventBusObserver())

        binding.titleLayout.setTitleAndClicks(
            title = "",
            leftClick = {
                requireActivity().onBackPressedDispatcher.onBackPressed()
            },
            rightClick = {
                RecordConfigDialog().showIfNeeded(parentFragmentManager)
                Analytics.trackEvent(this@FloatFragment, "non-recording-text-setting")
            },
        )
        binding.scrollableDraftText.setMode(ScrollMode.Float)

        // 检查当前是否处于悬浮状态
        setFloatingState(FloatPlayController.isFloating(requireContext()))
    }

    // 检查无障碍服务是否开启，如果没有则提示用户开启
    private fun checkAccessibilityService(context: Context): Boolean {
        val accessibilityServiceName: String = MyAccessibilityService::class.java.name
        val serviceEnabled = ContextUtils.isAccessibilityServiceEnabled(context, accessibilityServiceName)
        // If the service is enabled, this returns true at once. Otherwise it shows the prompt and
        // returns false, and the user must tap play again after enabling it.
        return if (serviceEnabled) true
        else {
            accessibilityDialog = AccessibilityPermissionDialog(context).also { it.show() }
            // 标记正在等待无障碍权限授权，用于回到前台时关闭提示弹窗
            awaitingAccessibilityService = true
            false
        }
    }

    /**
     * Suspends until PermissionX reports the result and resumes with allGranted; the rationale
     * dialog is shown when PermissionX asks for an explanation.
     */
    private suspend fun requestOverlayPermission(): Boolean = suspendCancellableCoroutine { continuation ->
        PermissionX.init(this)
            .permissions(Manifest.permission.SYSTEM_ALERT_WINDOW)
            .onExplainRequestReason { scope, _ ->
                scope.showRequestReasonDialog(PermissionRationale(requireContext()))
            }
            .request { allGranted, _, _ ->
                continuation.resume(allGranted)
            }
    }

    // 开启悬浮窗
    private fun openFloatService() {
        // The activity is captured before launching, so the coroutine keeps a non-null context;
        // nothing happens if the fragment is detached.
        val context = activity ?: return
        // Launched in the fragment's lifecycleScope, so destroying the fragment cancels a wait on
        // the permission request.
        lifecycleScope.launchTask {
            if (!requestOverlayPermission()) return@launchTask
            // AI模式下的准备工作
            if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
                ScrollStateHub.prepare()
            }
            // 如果是AI模式，检查语音识别权限和无障碍服务
            if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
                // Any failed check returns without starting, and the user has to tap play again.
                if (!BaiDuSpeechRecognizeManager.checkPermission()) return@launchTask

                if (!checkAccessibilityService(context)) return@launchTask
            }
            // An empty openApp means no target app. A missing app does not block floating: a
            // message is shown, then a one-second delay gives it time to be seen before the window
            // starts.
            if (config.openApp.isNotEmpty()) {
                if (!ApplicationChecker.isInstalled(config.openApp)) {
                    this@FloatFragment.context?.let {
                        ContextUtils.showMessage(it, "未安装此App\n安装后可快捷跳转")
                    }
                    delay(1000)
                }
            }
            FloatPlayController.startFloating(context, draftViewModel.initialContent.value!!)
            // Only RecordMode.AI is reported as "AI", so FREE_AI is logged as "normal". An empty
            // openApp is logged as "其他".
            Analytics.trackEventWithParams(this@FloatFragment, "float_status", mapOf(
                "text-colour" to config.fontColor.name.lowercase(),
                "countdown" to config.countdownTime.toString(),
                "app" to (config.openApp.ifEmpty { "其他" }),
                "size" to config.floatingRatio.label,
                "speed" to config.speed.toString(),
                "word" to config.draftSize.toString(),
                "colour" to if (config.draftMode == ColorMode.MODE_LIGHT) "white" else "black",
                "mode" to if (config.scrollModel == RecordMode.AI) "AI" else "normal",
                "ReadTipLine" to if (config.onReadLine) "on" else "off"
            ))
        }
    }

    // 设置悬浮状态下的界面布局调整
    private fun setFloatingState(floatingShow: Boolean) {
        // Floating hides the title, preview and side buttons and switches the label to the stop
        // text. The cast needs TeleprompterHostActivity as host or it throws ClassCastException.
        if (floatingShow) {
            binding.playBtn.setBackgroundResource(R.drawable.bg_btn_end)
            binding.playBtn.text = "停止悬浮"

            binding.titleLayout.hideView()
            binding.draftContentContainer.hideView()
            binding.btnLeft.hideView()
            binding.btnRight.hideView()

            (requireActivity() as TeleprompterHostActivity).setTabLayoutVisible(false)
        } else {
            binding.playBtn.setBackgroundResource(R.drawable.bg_btn_start)
            binding.playBtn.text = "开始悬浮"

            binding.titleLayout.showView()
            binding.draftContentContainer.showView()
            binding.btnLeft.showView()
            binding.btnRight.showView()

            (requireActivity() as TeleprompterHostActivity).setTabLayoutVisible(true)
        }
    }

    /**
     * 根据配置参数更新UI样式
     */
    private fun applyConfig(config: ConfigEntity) {
        // 根据配置调整背景颜色和文本颜色
        when (this.config.draftMode) {
            ColorMode.MODE_LIGHT -> {
                binding.draftBackground.setBackgroundResource(R.color.white_FFFFFF99)
            }

            else -> {
                binding.draftBackground.setBackgroundResource(R.color.black_00000099)
            }
        }
        binding.scrollableDraftText.applyTheme(this.config.draftMode, this.config.fontColor.color)

        // alpha is a percentage: a stored value of 60 gives a view alpha of 0.6.
        binding.draftBackground.alpha = this.config.alpha / 100f

        // 根据配置调整草稿区域的比例
        when (this.config.floatingRatio) {
            RatioMode.RATIO_1_1 -> {
                binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_1v1,
                    0,
                    0
                )
                (binding.draftContentContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "1:1"
            }

            RatioMode.RATIO_16_9 -> {
                binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_16v9,
                    0,
                    0
                )
                (binding.draftContentContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                    "16:9"
            }

            RatioMode.RATIO_4_3 -> {
                binding.btnRight.setCompoundDrawablesWithIntrinsicBounds(
                    0,
                    R.drawable.ic_4v3,
                    0,
                    0
                )
                (binding.draftContentContainer.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio =
                    "4:3"
            }

            else -> {}
        }

        // 设置滚动速度、字体大小等
        binding.scrollableDraftText.setScrollSpeed(this.config.speed)
        // The stored draft size is an integer and is passed to the view as a float font size.
        binding.scrollableDraftText.setFontSize(this.config.draftSize.toFloat())
        binding.tvLine.setViewVisible(this.config.onReadLine)
    }

    // 应用行偏移量
    private fun applyLineOffset(lineTop: Int) {
        // Side padding is the same dimension on both sides. Top padding is the line offset plus a
        // fixed dimension, e.g. lineTop 120 and a 24 px dimension give 144 px.
        binding.tvLine.setPaddingValues(
            ContextUtils.dimenPx(requireActivity(), R.dimen.float_read_line_side),
            lineTop + ContextUtils.dimenPx(requireActivity(), R.dimen.float_read_line_top),
            ContextUtils.dimenPx(requireActivity(), R.dimen.float_read_line_side),
            0
        )
    }

    // 更新记录视图的进度
    override fun onIndexChanged(time: Int) {
        // isAdded guards against progress callbacks arriving after the fragment is detached, when
        // the activity-scoped view model would be unreachable.
        if (isAdded.not()) return
        recordViewModel.setProgress(time)
    }

    override fun onPause() {
        super.onPause()
        // Disabled while paused so this fragment stops intercepting back presses meant for
        // whatever is in front. onResume turns it back on.
        backPressCallback.isEnabled = false
    }

    override fun onResume() {
        super.onResume()
        backPressCallback.isEnabled = true
        // The flag is cleared on the first resume after the prompt, and the prompt is dismissed
        // whether or not the service was enabled.
        if (awaitingAccessibilityService) {
            awaitingAccessibilityService = false
            if (accessibilityDialog?.isShowing == true) {
                accessibilityDialog?.dismiss()
                accessibilityDialog = null
            }
        }
        // The calculator is refreshed on every resume, so the preview is recomputed after
        // returning from dialogs, settings or the floating window.
        binding.scrollableDraftText.getCalculator().refresh()
    }
}
