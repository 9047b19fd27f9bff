/*
 * Runs a movable teleprompter window over other apps while this service lives, and plays, pauses,
 * resizes and rotates it from shared controller state. onCreate reads the saved rotation step and
 * size flag first, adds the window when overlay permission is granted, wires clicks and touches,
 * then subscribes to the LiveData of FloatPlayController, ConfigManager and ScrollStateHub. Play
 * status changes start or stop a speech recognizer picked by the configured scroll mode, and
 * recognized words come back through the listener callbacks onto the main thread. Window geometry
 * lives in one shared WindowManager.LayoutParams, which resizing, rotation and dragging all mutate
 * before calling updateViewLayout.
 */
package com.dorrerix.teleprompter.service

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.PixelFormat
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.launchJob
import com.dorrerix.base.utils.onClick
import com.dorrerix.base.utils.setMargins
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.showIf
import app.project.prompter.config.ConfigManager
import lib.prompter.app.model.scroll.RecordMode
import common.core.app.event.FloatingEvent
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.app.prompter.feature.prompt.mode.ScrollMode
import com.dorrerix.teleprompter.feature.floating.copyStatus
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import com.app.prompter.feature.prompt.status.PlayStatus
import app.kit.prompter.manager.OverlayPermission
import app.modules.prompter.utils.analytics.Analytics
import com.dorrerix.base.utils.ContextUtils
import com.dorrerix.base.utils.makeHidden
import com.dorrerix.base.utils.makeVisible
import com.dorrerix.base.utils.EventBusObserver
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.event.CheckFloatAIScrollEvent
import com.dorrerix.teleprompter.manager.recognize.RecognizeStateAndResultListener
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager
import com.dorrerix.teleprompter.views.FloatingView
import com.dorrerix.teleprompter.views.OpenAccessibilityView
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import timber.log.Timber

class FloatingService : LifecycleService(), View.OnTouchListener, RecognizeStateAndResultListener,
    ValueAnimator.AnimatorUpdateListener {

    private var lastTouchY: Int = 0
    private var lastTouchX: Int = 0
    private var floatingView: FloatingView? = null
    /**
     * Fetched on first use, which is after onCreate has attached the service context.
     */
    private val windowManager by lazy {
        getSystemService(WINDOW_SERVICE) as WindowManager
    }
    /**
     * Built once; its dismiss listener takes the view back out of the window manager, so the same
     * instance can be added again later.
     */
    private val accessibilityView by lazy {
        OpenAccessibilityView(this).apply {
            setDismissListener {
                windowManager.removeView(this)
            }
        }
    }
    private val hideTipRunnable = Runnable { hideTip() }
    /**
     * Width and height start at 0 and are filled in by addFloatingView and updateWindowSize. With
     * TOP and CENTER_HORIZONTAL gravity, x is an offset from the horizontal centre and y from the
     * top edge. NOT_FOCUSABLE with NOT_TOUCH_MODAL lets touches outside the window reach the apps
     * beneath it.
     */
    private val layoutParams by lazy {
        WindowManager.LayoutParams(0, 0, 0, 0, 0, 0, PixelFormat.TRANSPARENT).apply {
            type =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                } else {
                    WindowManager.LayoutParams.TYPE_PHONE
                }
            gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            y = ContextUtils.dimenPx(this@FloatingService, R.dimen.vw_10)
            flags =
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR or
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
        }
    }
    private var layoutContainer: FrameLayout? = null
    /**
     * The screen size is read once, when the service is constructed, so both window widths keep
     * those values for the rest of its life.
     */
    private val displayMetrics = Resources.getSystem().displayMetrics
    /**
     * For a short side of 1080 px, smallWidth is 648 and largeWidth is 972; the height is then the
     * width times the configured ratio, e.g. 972 × 1.5 = 1458.
     */
    private val smallWidth = (screenShortSide() * 0.6).roundToInt()
    private val largeWidth = (screenShortSide() * 0.9).roundToInt()
    private var isLarge = true
    /**
     * Rotation step from FloatPlayController: even steps are portrait and odd steps landscape, and
     * the angle is step % 4 × 90, so step 3 gives 270°.
     */
    private var orientation = 0
    private var sizeAnimator: ValueAnimator? = null
    /**
     * Supplies the touch slop that onTouch uses to tell a drag from a tap.
     */
    private val viewConfiguration = ViewConfiguration.get(TeleApplication.instance)
    private var touchDownTime = 0L
    private var hasMoved = false

    private fun screenShortSide(): Int {
        return min(displayMetrics.widthPixels, displayMetrics.heightPixels)
    }

    /**
     * Gives the inner view the same size as the window and centres it, then turns it by the given
     * angle (0 or 180 for even steps).
     */
    private fun rotateToPortrait(rotation: Float) {
        floatingView?.run {
            val params = layoutParams as FrameLayout.LayoutParams
            params.height = this@FloatingService.layoutParams.height
            params.width = this@FloatingService.layoutParams.width
            params.gravity = Gravity.CENTER
            layoutParams = params
        }
        floatingView?.rotation = rotation
    }

    /**
     * Swaps width and height before rotating by 90 or 270 degrees, so the rotated content still
     * fills the window. With a 972 × 1458 window, the view becomes 1458 × 972 and, once rotated,
     * covers the window.
     */
    private fun rotateToLandscape(rotation: Float) {
        floatingView?.run {
            val params = layoutParams as FrameLayout.LayoutParams
            params.width = this@FloatingService.layoutParams.height
            params.height = this@FloatingService.layoutParams.width
            params.gravity = Gravity.CENTER
            layoutParams = params
        }
        floatingView?.rotation = rotation
        Analytics.onEvent(this, "float-horizentalscreen")
    }

    /**
     * Returns early when no window was added. The window gets the new width and a height from the
     * ratio, and the inner view follows it: same size when the rotation step is 0, swapped for any
     * other step.
     */
    private fun updateWindowSize(larger: Boolean) {
        val container = layoutContainer ?: return
        sizeAnimator?.cancel()

        val newWidth = if (larger) largeWidth else smallWidth
        windowManager.updateViewLayout(container, layoutParams.apply {
            width = newWidth
            height = (newWidth * config.floatingRatio.ratio).toInt()
        })
        floatingView?.run {
            val params = layoutParams as FrameLayout.LayoutParams
            if (orientation == 0) {
                params.width = this@FloatingService.layoutParams.width
                params.height = this@FloatingService.layoutParams.height
            } else {
                params.width = this@FloatingService.layoutParams.height
                params.height = this@FloatingService.layoutParams.width
            }
            params.gravity = Gravity.CENTER
            layoutParams = params
        }
    }

    /**
     * These params carry no size, so the window manager applies its default size for the view.
     */
    private fun addAccessibilityView() {
        val layoutParams = WindowManager.LayoutParams(
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
            } else {
                WindowManager.LayoutParams.TYPE_PHONE
            },
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN or WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR,
            PixelFormat.TRANSPARENT
        )
        // Shown once until dismissed: a second event must not add the same view again
        if (accessibilityView.parent != null) return
        windowManager.addView(accessibilityView, layoutParams)
    }

    /**
     * Orientation and size are read before the window is built so it opens in the saved state.
     * Later deliveries of these same values are then ignored by the equality checks in the
     * observers.
     */
    override fun onCreate() {
        super.onCreate()
        lifecycle.addObserver(EventBusObserver())
        BaiDuSpeechRecognizeManager.bindLifecycle(lifecycle)
        orientation = FloatPlayController.rotationStep.value ?: 0
        isLarge = FloatPlayController.windowLarge.value ?: false
        addFloatingView()
        initView()
        observeViewModel()
        EventBus.getDefault().post(FloatingEvent(true))
    }

    private fun hideTip() {
        floatingView?.binding?.tvTip?.hide()
    }

    /**
     * Sets the text and shows it on the main thread, then hides it 2000 ms later through the
     * shared hideTipRunnable.
     */
    private fun showTip(tip: String) {
        mainHandler.post {
            floatingView?.binding?.tvTip?.run {
                text = tip
                show()
            }
            mainHandler.postDelayed(hideTipRunnable, 2000)
        }
    }

    /**
     * Throws if the config LiveData holds no value yet, and every size calculation and mode check
     * reads through it.
     */
    private val config: ConfigEntity
        get() = ConfigManager.config.value!!

    @SuppressLint("ClickableViewAccessibility")
    private fun observeViewModel() {
        with(FloatPlayController) {
            draftText.observe(this@FloatingService) {
                floatingView?.binding?.scrollableDraftText?.getDraftView()?.getDraftText()?.text = it
            }
            // Returns early when the window was never created. FREE_AI, or the local recognizer
            // flag, uses the custom recognizer, while AI uses the BaiDu one; other modes start no
            // recognizer.
            playStatus.observe(this@FloatingService) {
                floatingView.let { floatingView ->
                    if (floatingView == null) {
                        return@observe
                    }
                    updatePlayIcon(it == PlayStatus.PLAYING)
                    if (config.scrollModel == RecordMode.FREE_AI || ScrollStateHub.useLocalRecognizer()) {
                        if (it == PlayStatus.PLAYING) {
                            this@FloatingService.lifecycleScope.launchJob {
                                CustomSpeechRecognizeManager.startRecognize(this@FloatingService)
                            }
                        } else {
                            CustomSpeechRecognizeManager.stopRecognize(true)
                        }
                    } else if (config.scrollModel == RecordMode.AI) {
                        if (it == PlayStatus.PLAYING) {
                            this@FloatingService.lifecycleScope.launchJob {
                                BaiDuSpeechRecognizeManager.startAudioRecognize(this@FloatingService, true)
                            }
                        } else {
                            BaiDuSpeechRecognizeManager.cancelAudioRecognize()
                        }
                    }
                    // If playback starts while the text is not auto-scrolling, the view is reset
                    // first and set playing 300 ms later; any other status is passed straight
                    // through. Exceptions from the draft view are only logged.
                    floatingView.binding.scrollableDraftText.let { draft ->
                        try {
                            if (it == PlayStatus.PLAYING && !draft.isAutoScrolling()) {
                                draft.applyStatus(PlayStatus.RESET)
                                draft.postDelayed({
                                    draft.applyStatus(PlayStatus.PLAYING)
                                }, 300)
                            } else {
                                draft.applyStatus(it)
                            }
                        } catch (e: Exception) {
                            Timber.d(e)
                        }
                    }
                }
            }
            windowLarge.observe(this@FloatingService) {
                if (isLarge == it) {
                    return@observe
                }
                isLarge = it
                updateWindowSize(it)
            }
            // A step equal to the current orientation is ignored, so the first delivery after
            // onCreate does not rotate the view a second time.
            rotationStep.observe(this@FloatingService) {
                if (it != null && it == orientation) return@observe
                orientation = it
                if (orientation % 2 == 0) {
                    rotateToPortrait((orientation % 4 * 90).toFloat())
                } else {
                    rotateToLandscape((orientation % 4 * 90).toFloat())
                }
            }
            // A running countdown shows its counter and the pause icon. STOP hides the counter but
            // keeps the pause icon, while CANCEL hides it and restores the play icon. Other
            // statuses change nothing.
            countdownStatus.observe(this@FloatingService) {
                if (it == null) {
                    return@observe
                }
                floatingView?.let { floatingView ->
                    when (it) {
                        PlayStatus.CANCEL -> {
                            floatingView.binding.tvCountdown.makeHidden()
                            updatePlayIcon(false)
                        }
                        PlayStatus.PLAYING -> {
                            floatingView.binding.tvCountdown.makeVisible()
                            updatePlayIcon(true)
                        }
                        PlayStatus.STOP -> {
                            floatingView.binding.tvCountdown.makeHidden()
                            updatePlayIcon(true)
                        }
                        else -> {}
                    }
                }
            }
            countdownSeconds.observe(this@FloatingService) {
                floatingView.let { floatingView ->
                    if (floatingView == null) {
                        return@observe
                    }
                    floatingView.binding.tvCountdown.text = it.toString()
                }
            }
        }
    }

    /**
     * Besides swapping the icon, it writes the play flag into a copy of the hub's current status
     * and posts that copy, so other observers of the hub see the new state.
     */
    private fun updatePlayIcon(isPlay: Boolean) {
        if (isPlay) {
            floatingView?.findViewById<ImageView>(R.id.ivPlay)?.setImageResource(R.drawable.ic_pause)
        } else {
            floatingView?.findViewById<ImageView>(R.id.ivPlay)?.setImageResource(R.drawable.ic_play)
        }
        val status = copyStatus(ScrollStateHub.statusLive.value)
        status.setPlay(isPlay)
        ScrollStateHub.postStatus(status)
    }

    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Without overlay permission nothing is added, and floatingView and layoutContainer stay null;
     * every later access goes through safe calls.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun addFloatingView() {
        if (!OverlayPermission.hasOverlayPermission(this)) {
            return
        }
        val windowWidth = if (isLarge) largeWidth else smallWidth
        val windowHeight = (windowWidth * config.floatingRatio.ratio).toInt()
        floatingView = FloatingView(this).apply {
            val floatingViewSelf = this
            // Deferred because rotateToLandscape reads the window size, which is only set on
            // layoutParams further down in this method.
            post {
                if (orientation != 0) {
                    rotateToLandscape((orientation % 4 * 90).toFloat())
                }
            }
            // The floating view is wrapped in a FrameLayout so its own FrameLayout.LayoutParams
            // can be resized and centred inside the window.
            layoutContainer = FrameLayout(this@FloatingService).apply {
                addView(floatingViewSelf)
            }
        }
        windowManager.addView(layoutContainer, layoutParams.apply {
            width = windowWidth
            height = windowHeight
        })
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouch(v: View?, event: MotionEvent?): Boolean {
        v ?: return false
        event ?: return false
        val params = layoutParams
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
                touchDownTime = System.currentTimeMillis()
                hasMoved = false
            }
            MotionEvent.ACTION_MOVE -> {
                val offsetX: Int = event.rawX.toInt() - lastTouchX
                val offsetY: Int = event.rawY.toInt() - lastTouchY
                // hasMoved flips only once either delta exceeds the touch slop and stays true
                // until the next ACTION_DOWN, so small jitters do not count as a drag.
                if (!hasMoved && (abs(offsetX) > viewConfiguration.scaledTouchSlop || abs(offsetY) > viewConfiguration.scaledTouchSlop)) {
                    hasMoved = true
                }
                params.x += offsetX
                params.y += offsetY
                windowManager.updateViewLayout(layoutContainer, params)
                lastTouchX = event.rawX.toInt()
                lastTouchY = event.rawY.toInt()
            }
        }
        // The gesture is consumed only once it has turned into a drag
        return hasMoved
    }

    /**
     * Returns true only when the accessibility service is enabled; otherwise it shows the prompt
     * view and returns false.
     */
    private fun checkAccessibility(context: Context): Boolean {
        val isAccessibilityOn =
            ContextUtils.isAccessibilityServiceEnabled(context, MyAccessibilityService::class.java.name)
        if (!isAccessibilityOn) {
            addAccessibilityView()
            return false
        }
        return true
    }

    /**
     * Resizes only the inner view, taking the animated value as the new width, and swaps the
     * dimensions for any rotation step other than 0, as updateWindowSize does.
     */
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val windowWidth = animation.animatedValue as Int
        val windowHeight = (windowWidth * config.floatingRatio.ratio).toInt()
        floatingView?.run {
            val params = layoutParams as FrameLayout.LayoutParams
            if (orientation == 0) {
                params.width = windowWidth
                params.height = windowHeight
            } else {
                params.width = windowHeight
                params.height = windowWidth
            }
            params.gravity = Gravity.CENTER
            layoutParams = params
        }
    }

    /**
     * The draft text view is disabled and made non-clickable, so touches on it fall through to the
     * drag listener set on the floating view.
     */
    private fun initView() {
        floatingView?.setOnTouchListener(this)
        floatingView?.binding?.scrollableDraftText?.run {
            isEnabled = false
            isClickable = false
        }
        // A tap pauses playback, or cancels a running countdown. Otherwise, in either AI mode it
        // prepares the scroll hub, then starts playback inside a coroutine tied to this service's
        // lifecycle.
        floatingView?.binding?.ivPlay?.onClick {
            floatingView?.binding?.tvTip?.hide()
            if (FloatPlayController.playStatus.value == PlayStatus.PLAYING) {
                FloatPlayController.pause()
            } else if (FloatPlayController.countdownStatus.value == PlayStatus.PLAYING) {
                FloatPlayController.cancelCountdown()
            } else {
                this.lifecycleScope.launchJob {
                    if (config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI) {
                        ScrollStateHub.prepare()
                    }
                    FloatPlayController.play()
                }
                Analytics.onEvent(this, "Board_start")
            }
        }
        floatingView?.binding?.ivReset?.onClick {
            Analytics.onEvent(it.context, "float-top")
            floatingView?.binding?.scrollableDraftText?.applyStatus(PlayStatus.RESET)
            FloatPlayController.reset()
        }
        floatingView?.binding?.scrollableDraftText?.setMode(ScrollMode.Float)
        floatingView?.binding?.scrollableDraftText?.getCalculator()?.refresh()
        // Every config change re-applies speed, font, colours, background alpha and read-line
        // visibility, and pauses playback. Alpha is stored as a percentage, so 80 becomes 0.8f.
        ConfigManager.config.observe(this) {
            floatingView?.binding?.scrollableDraftText?.setScrollSpeed(config.speed)
            floatingView?.binding?.scrollableDraftText?.setFontSize(config.draftSize.toFloat())
            floatingView?.applyMode(config.draftMode, config.fontColor.color)
            floatingView?.binding?.scrollableDraftText?.setScrollModel(config.scrollModel)
            floatingView?.binding?.layoutBackground?.alpha = config.alpha / 100f
            floatingView?.binding?.tvReadLine?.let { view ->
                view.showIf(config.onReadLine)
            }
            FloatPlayController.pause()
        }
        ConfigManager.readLineTop.observe(this) {
            floatingView?.binding?.tvReadLine?.let { view ->
                view.setMargins(0, it, 0, 0)
            }
        }
        ConfigManager.scrollStopped.observe(this) {
            if (it) floatingView?.binding?.scrollableDraftText?.stopScrolling()
            else floatingView?.binding?.scrollableDraftText?.resetScrollPosition()
        }
        ScrollStateHub.scrollProgress.observe(this) {
            floatingView?.binding?.scrollableDraftText?.scrollToProgress(it)
        }
        ScrollStateHub.scrollText.observe(this) {
            floatingView?.binding?.scrollableDraftText?.onVoiceCommand(it)
        }
        // A toggle event is turned into a click on the play button, so it takes the same three-way
        // path as a user tap.
        ScrollStateHub.togglePlayEvent.observe(this) {
            if (skipPlayClick) {
                skipPlayClick = false
                return@observe
            }
            floatingView?.binding?.ivPlay?.performClick()
        }
    }

    /**
     * Starts true, so the first toggle value delivered to the new observer is dropped; a value the
     * hub already held when observing began therefore does not press play.
     */
    private var skipPlayClick = true

    /**
     * Recognized words are posted to the main handler so the draft view is only touched on the
     * main thread.
     */
    override fun result(word: String) {
        mainHandler.post {
            floatingView?.binding?.scrollableDraftText?.onRecognized(word)
        }
    }

    /**
     * The window and any visible accessibility prompt are removed before the view reference is
     * cleared, and FloatingEvent(false) is posted after super.onDestroy.
     */
    override fun onDestroy() {
        layoutContainer?.let(windowManager::removeView)
        // The accessibility prompt, when still shown, goes with the service.
        if (accessibilityView.parent != null) windowManager.removeView(accessibilityView)
        floatingView = null
        super.onDestroy()
        EventBus.getDefault().post(FloatingEvent(false))
    }

    override fun onStartRecord() {
        mainHandler.post {
            showTip("请念台词，自动滚屏")
        }
    }

    /**
     * Any stop code, whatever its value, pauses playback through the controller.
     */
    override fun onStopRecord(code: Int) {
        mainHandler.post {
            FloatPlayController.pause()
        }
    }

    /**
     * Unlike showTip, this tip has no delayed hide, so it stays until something else hides it.
     */
    override fun onTimeoutExit() {
        mainHandler.post {
            floatingView?.binding?.tvTip?.run {
                text = "5分钟未使用，已自动暂停"
                show()
            }
        }
    }

    /**
     * Delivered on the main thread, so checkAccessibility can add the prompt window directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: CheckFloatAIScrollEvent) {
        checkAccessibility(this)
    }
}
