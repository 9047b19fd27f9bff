/*
 * Runs a camera teleprompter screen: a Camera2 preview with the scrolling draft on top, recorded
 * as a series of clips that are handed to video preview at the end. RecordViewModel drives the
 * flow through two LiveData values: playStatusLive for the countdown and statusLive for recording.
 * onStatusChanged reacts to them by starting or stopping the MediaRecorder and the speech
 * recognizer. The camera opens only once the preview surface exists and the fragment is resumed,
 * and it closes on pause or when the surface goes away. Each clip gets a fresh MediaRecorder and a
 * capture session that feeds both the preview and the recorder; stopping saves the clip and a
 * pause point, then returns to a preview-only session.
 */
package app.core.prompter.ui.mode.record

import android.Manifest
import android.content.Context
import android.content.res.Configuration
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.view.LayoutInflater
import android.view.Surface
import android.view.SurfaceHolder
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import app.modules.prompter.config.theme.ColorMode
import app.project.prompter.config.ConfigManager
import com.app.prompter.feature.prompt.mode.ScrollMode
import com.app.prompter.feature.prompt.status.PlayStatus
import com.app.prompter.util.VipChecker
import com.dorrerix.base.utils.click
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.show
import com.dorrerix.base.utils.toast
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.ConfigEntity
import com.dorrerix.teleprompter.data.entities.PointEntity
import com.dorrerix.teleprompter.databinding.FragmentRecordBinding
import com.dorrerix.teleprompter.feature.floating.ScrollStateHub
import com.dorrerix.teleprompter.manager.recognize.RecognizeStateAndResultListener
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager
import com.dorrerix.teleprompter.ui.detail.TeleprompterHostActivity
import com.dorrerix.teleprompter.ui.detail.record.RecordViewModel
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClip
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClipList
import com.dorrerix.teleprompter.ui.dialog.RecordConfigDialog
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import com.dorrerix.teleprompter.ui.video.VideoPreviewActivityRouter
import com.dorrerix.teleprompter.ui.vip.VipActivity
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import com.permissionx.guolindev.PermissionX
import common.modules.app.record.RecordController
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import lib.app.main.subtitle.util.SubtitleMatcher
import lib.common.navigation.routerOf
import lib.prompter.app.model.scroll.RecordMode
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 拍摄提词：摄像头预览上叠加稿件，按下拍摄键倒计时后录制一段视频，暂停时记下暂停点和片段，
 * 回退删除最后一段，完成后把片段列表交给视频预览合成。
 */
class RecordFragment : Fragment(), ScrollableDraftView.ScrollListener,
    RecognizeStateAndResultListener {

    companion object {
        private const val TAG = "RecordFragment"

        /**
         * Characters that end a sentence for shownSentence, in both full-width and ASCII forms;
         * the newline makes each draft line end a sentence too.
         */
        private val SENTENCE_ENDS = "。！？!?；;\n".toCharArray()

        /** 10 Mbit/s */
        private const val RECORDER_VIDEO_BITRATE: Int = 10_000_000

        /**
         * The bundle is set as arguments unchanged; a null bundle leaves arguments null.
         */
        fun newInstance(args: Bundle?): RecordFragment = RecordFragment().apply { arguments = args }
    }

    /**
     * Non-null only from onCreateView until the end of onDestroyView; callbacks that can arrive
     * later use binding?. instead of requireBinding.
     */
    private var binding: FragmentRecordBinding? = null
    private val recordViewModel by activityViewModels<RecordViewModel>()
    private val draftViewModel by activityViewModels<DraftViewModel>()

    /**
     * Reads the current config on every access and throws if ConfigManager has no value yet.
     */
    private val config: ConfigEntity get() = ConfigManager.config.value!!

    private val cameraManager: CameraManager by lazy {
        requireContext().applicationContext.getSystemService(Context.CAMERA_SERVICE) as CameraManager
    }
    /**
     * Camera open, session and repeating-request callbacks all run on this background looper. It
     * is created in onViewCreated and quit in onDestroyView.
     */
    private var cameraThread: HandlerThread? = null
    private var cameraHandler: Handler? = null

    /**
     * Non-null means a camera is open; requestCamera, the play button and onConfigChanged use this
     * as their guard.
     */
    private var camera: CameraDevice? = null
    /**
     * Either the preview-only session or the recording session; the old one is closed before a new
     * one is created.
     */
    private var session: CameraCaptureSession? = null
    /**
     * Set together with outputFile in startRecording and taken back in stopRecording, one recorder
     * per clip.
     */
    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    /**
     * The default is kept only when the camera reports no recorder output sizes.
     */
    private var videoSize = Size(1280, 720)
    private var sensorOrientation = 0
    /**
     * Stays -1 until a camera opens; onConfigChanged compares it with config.cameraFace to notice
     * a camera switch.
     */
    private var openedFacing = -1
    private var surfaceReady = false
    /**
     * The pending open; requestCamera skips while it is active, and closeCamera cancels it.
     */
    private var openJob: Job? = null
    /**
     * The coroutine that starts a clip; stopRecording joins it so stopping never overtakes an
     * unfinished start.
     */
    private var startJob: Job? = null

    /**
     * Opening needs both the surface and the resumed state. surfaceCreated and onResume each check
     * the other condition, so whichever comes last triggers requestCamera.
     */
    private val surfaceCallback = object : SurfaceHolder.Callback {
        override fun surfaceCreated(holder: SurfaceHolder) {
            surfaceReady = true
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                requestCamera()
            }
        }

        // The buffer size is fixed to videoSize in initializeCamera, so size changes need no
        // handling.
        override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

        // Every session targets this surface, so the camera is closed once the surface is gone.
        override fun surfaceDestroyed(holder: SurfaceHolder) {
            surfaceReady = false
            closeCamera()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        binding = FragmentRecordBinding.inflate(inflater, container, false)
        return requireBinding().root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The handler exists before the surface callback is added, because that callback can lead
        // to openCamera, which uses cameraHandler.
        cameraThread = HandlerThread("CameraThread").apply { start() }
        cameraHandler = Handler(cameraThread!!.looper)
        requireBinding().scrollableDraftText.setMode(ScrollMode.Record)
        requireBinding().scrollableDraftText.setScrollDraftListener(this)
        requireBinding().viewFinder.holder.addCallback(surfaceCallback)
        initClick()
        initObserve()
        BaiDuSpeechRecognizeManager.bindLifecycle(viewLifecycleOwner.lifecycle)
    }

    override fun onResume() {
        super.onResume()
        if (surfaceReady) {
            requestCamera()
        }
    }

    /**
     * While a clip is recording, the camera is not closed here: stop() leads through statusLive to
     * stopRecording, which stops the recorder first and then closes the camera because the
     * fragment is no longer resumed.
     */
    override fun onPause() {
        super.onPause()
        // 离开拍摄页：取消倒计时，停止录制（当前片段照常保存），关闭摄像头
        if (recordViewModel.playStatusLive.value == PlayStatus.PLAYING) {
            recordViewModel.cancelCountDown()
        }
        if (recordViewModel.statusLive.value == PlayStatus.PLAYING) {
            recordViewModel.stop()
        } else {
            closeCamera()
        }
    }

    override fun onDestroyView() {
        // The callback is removed first, so a later surfaceDestroyed cannot start a second close.
        // The camera is closed before its handler thread quits, and any recorder still held is
        // released.
        binding?.viewFinder?.holder?.removeCallback(surfaceCallback)
        closeCamera()
        recorder?.release()
        recorder = null
        cameraThread?.quitSafely()
        cameraThread = null
        super.onDestroyView()
        binding = null
    }

    private fun requireBinding(): FragmentRecordBinding = binding!!

    private fun initClick() {
        // Three cases: a recording clip is stopped, a running countdown is cancelled, and
        // otherwise the checks below run in order before a new countdown starts.
        requireBinding().playBtn.click {
            when {
                recordViewModel.statusLive.value == PlayStatus.PLAYING -> recordViewModel.stop()
                recordViewModel.playStatusLive.value == PlayStatus.PLAYING -> recordViewModel.cancelCountDown()
                else -> viewLifecycleOwner.lifecycleScope.launch {
                    if (camera == null) {
                        requireContext().toast("摄像头未打开")
                        return@launch
                    }
                    if (isAiMode()) {
                        if (!BaiDuSpeechRecognizeManager.checkPermission()) {
                            return@launch
                        }
                    }
                    // 开始新的录制时检查会员（继续录制不再检查）
                    if (recordViewModel.videoSet.isEmpty() &&
                        !VipChecker.check(requireContext(), VipActivity.FromSource.RECORD)
                    ) {
                        return@launch
                    }
                    if (isAiMode()) {
                        ScrollStateHub.prepare()
                    }
                    // This only starts the countdown; the recorder starts later, when statusLive
                    // turns PLAYING and onStatusChanged calls startRecording.
                    recordViewModel.tryStartCountDown()
                }
            }
        }
        // Rollback and finish are ignored while a clip is recording.
        requireBinding().tvRollback.click {
            if (recordViewModel.statusLive.value != PlayStatus.PLAYING) {
                recordViewModel.rollback()
            }
        }
        requireBinding().tvFinish.click {
            if (recordViewModel.statusLive.value != PlayStatus.PLAYING) {
                finishRecord()
            }
        }
        requireBinding().tvSetting.click {
            RecordConfigDialog().showIfNeeded(parentFragmentManager)
        }
        requireBinding().tvSwitchCamera.click {
            // No switch while recording or counting down. The click only changes
            // config.cameraFace; the reopen happens in onConfigChanged through the config
            // observer. Any value other than front becomes front.
            if (recordViewModel.statusLive.value == PlayStatus.PLAYING ||
                recordViewModel.playStatusLive.value == PlayStatus.PLAYING
            ) {
                return@click
            }
            ConfigManager.changeConfig {
                cameraFace = if (cameraFace == CameraCharacteristics.LENS_FACING_FRONT) {
                    CameraCharacteristics.LENS_FACING_BACK
                } else {
                    CameraCharacteristics.LENS_FACING_FRONT
                }
            }
        }
    }

    private fun initObserve() {
        draftViewModel.initialContent.observe(viewLifecycleOwner) { text ->
            requireBinding().scrollableDraftText.getDraftView().getDraftText().setText(text)
        }
        recordViewModel.statusLive.observe(viewLifecycleOwner) { onStatusChanged(it) }
        recordViewModel.playStatusLive.observe(viewLifecycleOwner) { onCountdownStatus(it) }
        recordViewModel.countDownTextLive.observe(viewLifecycleOwner) {
            requireBinding().tvCountdown.text = it.toString()
        }
        // On each time tick during recording, the sentence at the reading position is passed to
        // onContentShown; finishRecord later copies recordViewModel.timeline for subtitles.
        recordViewModel.timePassedLive.observe(viewLifecycleOwner) {
            requireBinding().playBtn.setTimePassed(it)
            requireBinding().countDownView.setTimePassed(it)
            if (recordViewModel.statusLive.value == PlayStatus.PLAYING) {
                recordViewModel.onContentShown(shownSentence())
            }
        }
        recordViewModel.bufferedTimeRangeLive.observe(viewLifecycleOwner) {
            requireBinding().playBtn.setTotalTime(it)
        }
        // Each pause point becomes a mark at its recorded time on the play button.
        recordViewModel.pausePointsLive.observe(viewLifecycleOwner) { points ->
            requireBinding().playBtn.setPoints(points.map { it.time }.toMutableList())
        }
        recordViewModel.videoInfoLive.observe(viewLifecycleOwner) { updateClipButtons() }
        recordViewModel.cameraOpenLive.observe(viewLifecycleOwner) {
            requireBinding().playBtn.setCameraStatus(it)
        }
        // In AI mode the draft rolls back to the view model's text index (0 when it has none);
        // otherwise it rolls back to the emitted time.
        ScrollStateHub.rollbackTime.observe(viewLifecycleOwner) { time ->
            // AI 模式按文本位置回退，其余按时间回退
            val target = if (isAiMode()) recordViewModel.textIndexLive.value ?: 0 else time
            requireBinding().scrollableDraftText.rollbackScroll(target)
        }
        ConfigManager.config.observe(viewLifecycleOwner) { onConfigChanged(it) }
    }

    private fun onConfigChanged(config: ConfigEntity) {
        requireBinding().draftBackground.setBackgroundResource(
            if (config.draftMode == ColorMode.MODE_LIGHT) R.drawable.wight_toolbox_bg_light
            else R.drawable.wight_toolbox_bg
        )
        // Alpha is stored as a percentage: 60 gives 0.6.
        requireBinding().draftBackground.alpha = config.alpha / 100f
        requireBinding().scrollableDraftText.applyTheme(config.draftMode, config.fontColor.color)
        requireBinding().scrollableDraftText.setScrollSpeed(config.speed)
        requireBinding().scrollableDraftText.setFontSize(config.draftSize.toFloat())
        requireBinding().scrollableDraftText.setScrollModel(config.scrollModel)
        // 切换了前后摄像头：未在录制时重新打开
        if (camera != null && openedFacing != config.cameraFace &&
            recordViewModel.statusLive.value != PlayStatus.PLAYING
        ) {
            closeCamera()
            requestCamera()
        }
    }

    /**
     * STOP hides only the countdown text and leaves the playing UI in place. CANCEL also restores
     * the idle UI.
     */
    private fun onCountdownStatus(status: PlayStatus?) {
        when (status) {
            PlayStatus.PLAYING -> {
                requireBinding().tvCountdown.show()
                setPlayingUi(true)
            }

            // 倒计时结束后紧接着开始录制
            PlayStatus.STOP -> requireBinding().tvCountdown.hide()

            PlayStatus.CANCEL -> {
                requireBinding().tvCountdown.hide()
                setPlayingUi(false)
            }

            else -> {}
        }
    }

    /**
     * On every status change this updates the draft, the button and the controls, then starts or
     * stops the recorder and recognizer. STOP goes through stopRecording, which saves the clip.
     */
    private fun onStatusChanged(status: PlayStatus) {
        requireBinding().scrollableDraftText.applyStatus(status)
        requireBinding().playBtn.setPlayStatus(status)
        val isPlaying = status == PlayStatus.PLAYING
        setPlayingUi(isPlaying)
        when (status) {
            PlayStatus.PLAYING -> startRecording()
            PlayStatus.STOP -> stopRecording()
            else -> {}
        }
        if (isAiMode()) {
            // The local recognizer is used in FREE_AI mode or when ScrollStateHub asks for it;
            // otherwise Baidu recognition is used, started inside a view-lifecycle coroutine.
            // Every non-playing status stops whichever recognizer applies.
            if (config.scrollModel == RecordMode.FREE_AI || ScrollStateHub.useLocalRecognizer()) {
                if (isPlaying) {
                    CustomSpeechRecognizeManager.startRecognize(this)
                } else {
                    CustomSpeechRecognizeManager.stopRecognize(true)
                }
            } else if (isPlaying) {
                viewLifecycleOwner.lifecycleScope.launch {
                    BaiDuSpeechRecognizeManager.startAudioRecognize(this@RecordFragment)
                }
            } else {
                BaiDuSpeechRecognizeManager.cancelAudioRecognize()
            }
        }
    }

    private fun setPlayingUi(isPlaying: Boolean) {
        val binding = requireBinding()
        binding.topController.visibility = if (isPlaying) View.INVISIBLE else View.VISIBLE
        (requireActivity() as TeleprompterHostActivity).setTabLayoutVisible(!isPlaying)
        if (isPlaying) {
            binding.tvRollback.visibility = View.INVISIBLE
            binding.tvFinish.visibility = View.INVISIBLE
        } else {
            // When leaving the playing state, rollback and finish are not simply shown; they
            // reappear only under updateClipButtons' rules.
            updateClipButtons()
        }
    }

    private fun updateClipButtons() {
        val binding = binding ?: return
        // Idle means neither recording nor counting down. The buttons appear only when idle and at
        // least one clip exists.
        val idle = recordViewModel.statusLive.value != PlayStatus.PLAYING &&
                recordViewModel.playStatusLive.value != PlayStatus.PLAYING
        val visibility = if (idle && recordViewModel.videoSet.isNotEmpty()) View.VISIBLE else View.INVISIBLE
        binding.tvRollback.visibility = visibility
        binding.tvFinish.visibility = visibility
    }

    private fun isAiMode() =
        config.scrollModel == RecordMode.AI || config.scrollModel == RecordMode.FREE_AI

    /** 阅读位置上的稿件句子（到句末标点或换行为止） */
    private fun shownSentence(): String {
        val view = requireBinding().scrollableDraftText
        val text = view.getDraftView().getDraftText().text.toString()
        // The reading index is clamped to the text, so an out-of-range index still gives a valid
        // sentence.
        val index = view.readingTextIndex().coerceIn(0, text.length)
        // Example: text "Hi。Go on！End" with index 4. The last end mark before index 3 is at 2, so
        // start is 3. The next end mark from 4 is at 8, so end is 9, and the result is "Go on！".
        // With no earlier mark, lastIndexOfAny returns -1 and start becomes 0.
        val start = text.lastIndexOfAny(SENTENCE_ENDS, index - 1) + 1
        // The end mark is included in the sentence; without one the sentence runs to the end of
        // the text.
        val end = text.indexOfAny(SENTENCE_ENDS, index).let { if (it < 0) text.length else it + 1 }
        return text.substring(start, end).trim()
    }

    /**
     * 把已录制的片段交给视频预览合成。同一朝向的前置片段按设置镜像；前后混合时合成时逐段处理。
     */
    private fun finishRecord() {
        val clips = recordViewModel.videoSet.toList()
        // Nothing happens when no clip has been recorded.
        if (clips.isEmpty()) return
        // Mirroring applies only if it is enabled and every clip is front-facing; a single
        // back-camera clip turns it off for the whole list.
        val mirror = config.cameraMirror &&
                clips.all { it.lenFacing == CameraCharacteristics.LENS_FACING_FRONT }
        // 字幕按录制时显示的稿件句子对齐
        SubtitleMatcher.timeline = recordViewModel.timeline.toList()
        VideoPreviewActivityRouter.launch(
            routerOf(this),
            editableVideo = VideoClipList(clips, mirror, draftViewModel.initialContent.value ?: ""),
            isFromRecord = true
        )
    }

    // ---------------------------------------------------------------- camera

    private fun requestCamera() {
        // Skipped while a camera is open or an open is already in progress.
        if (camera != null || openJob?.isActive == true) return
        // Camera and microphone are requested together because the recorder captures audio; if
        // either is denied, only a toast is shown and the camera stays closed.
        PermissionX.init(this)
            .permissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .request { allGranted, _, _ ->
                if (allGranted) {
                    openJob = viewLifecycleOwner.lifecycleScope.launch { initializeCamera() }
                } else {
                    context?.toast("需要摄像头和麦克风权限才能拍摄")
                }
            }
    }

    private suspend fun initializeCamera() {
        // Returns without opening if the view is already gone.
        val binding = binding ?: return
        val facing = config.cameraFace
        val cameraId = findCamera(facing) ?: run {
            context?.toast("没有可用的摄像头")
            return
        }
        val characteristics = cameraManager.getCameraCharacteristics(cameraId)
        sensorOrientation = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0
        videoSize = chooseVideoSize(characteristics)
        val landscape = isLandscape()
        // The preview buffer gets the recording size, and the view's aspect is 16:9 in landscape
        // or 9:16 in portrait.
        binding.viewFinder.holder.setFixedSize(videoSize.width, videoSize.height)
        binding.viewFinder.targetAspectRatio = if (landscape) 16f / 9 else 9f / 16
        binding.viewFinder.requestLayout()
        try {
            val device = openCamera(cameraManager, cameraId, cameraHandler)
            camera = device
            // Facing is read from the opened camera, not the config, because findCamera may fall
            // back to a camera with another facing.
            openedFacing = characteristics.get(CameraCharacteristics.LENS_FACING) ?: facing
            startPreview()
            recordViewModel.setCameraOpen(true)
        } catch (e: Exception) {
            Log.e(TAG, "open camera failed", e)
            // Any failure while opening or starting the preview resets the state through
            // closeCamera, which also reports the camera as closed.
            closeCamera()
        }
    }

    /**
     * Picks the first camera with the requested facing, else the first camera of any facing, or
     * null when the device lists none.
     */
    private fun findCamera(facing: Int): String? {
        val ids = cameraManager.cameraIdList
        return ids.firstOrNull {
            cameraManager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) == facing
        } ?: ids.firstOrNull()
    }

    /**
     * 录制尺寸：不超过 1920x1080 的最大 16:9 尺寸，没有时取第一个
     */
    private fun chooseVideoSize(characteristics: CameraCharacteristics): Size {
        val sizes = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            ?.getOutputSizes(MediaRecorder::class.java).orEmpty()
        // Example: from 3840x2160, 1920x1080, 1440x1080 and 1280x720, the 16:9 filter with width
        // at most 1920 keeps 1920x1080 and 1280x720, and the larger area gives 1920x1080.
        // 1440x1080 fails because 1440*9 = 12960, which is not 1080*16 = 17280.
        return sizes.filter { it.width * 9 == it.height * 16 && it.width <= 1920 }
            .maxByOrNull { it.width * it.height }
            ?: sizes.firstOrNull() ?: videoSize
    }

    private fun isLandscape() =
        resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    /**
     * Suspends until onOpened resumes with the device. onError resumes with an exception only
     * while the continuation is still active, so an error after opening does not resume it twice.
     */
    private suspend fun openCamera(
        manager: CameraManager, cameraId: String, handler: Handler?
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) = cont.resume(device)

            override fun onDisconnected(device: CameraDevice) {
                Log.w(TAG, "Camera $cameraId has been disconnected")
                device.close()
            }

            override fun onError(device: CameraDevice, error: Int) {
                val exc = RuntimeException("Camera $cameraId error: ($error)")
                Log.e(TAG, exc.message, exc)
                if (cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    /**
     * Suspends until the session is configured. A configuration failure shows a toast and throws
     * to the caller.
     */
    private suspend fun createCaptureSession(
        device: CameraDevice, targets: List<Surface?>, handler: Handler?
    ): CameraCaptureSession = suspendCancellableCoroutine { cont ->
        device.createCaptureSession(targets, object : CameraCaptureSession.StateCallback() {
            override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)

            override fun onConfigureFailed(session: CameraCaptureSession) {
                context?.toast("摄像头配置失败！")
                val exc = RuntimeException("Camera ${device.id} session configuration failed")
                if (cont.isActive) cont.resumeWithException(exc)
            }
        }, handler)
    }

    /** 仅预览的会话 */
    private suspend fun startPreview() {
        // Without an open camera there is nothing to preview.
        val device = camera ?: return
        val surface = binding?.viewFinder?.holder?.surface
        // The previous session is closed before the preview-only session replaces it, and the
        // repeating request then targets only the viewfinder surface.
        session?.close()
        session = createCaptureSession(device, listOf(surface), cameraHandler).also {
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                addTarget(surface)
            }.build()
            it.setRepeatingRequest(request, null, cameraHandler)
        }
    }

    private fun closeCamera() {
        // A pending open is cancelled first so it cannot set camera after the close.
        openJob?.cancel()
        openJob = null
        // Close errors are logged, not thrown, so session and camera are always cleared.
        try {
            session?.close()
            camera?.close()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }
        session = null
        camera = null
        // The view model is told only while the view exists.
        if (binding != null) {
            recordViewModel.setCameraOpen(false)
        }
    }

    /** 每段录到一个新文件 */
    private fun createRecorder(file: File): MediaRecorder = MediaRecorder().apply {
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setOutputFile(file.absolutePath)
        setVideoEncodingBitRate(RECORDER_VIDEO_BITRATE)
        setVideoFrameRate(30)
        setVideoSize(videoSize.width, videoSize.height)
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setOrientationHint(orientationHint())
    }

    /** 画面需要旋转的角度：传感器方向加上（前置）或减去（后置）屏幕方向 */
    private fun orientationHint(): Int {
        // Example: a front sensor at 270 with the display at ROTATION_90 gives (270 + 90) % 360 =
        // 0. A back sensor at 90 with ROTATION_270 gives (90 - 270 + 360) % 360 = 180.
        @Suppress("DEPRECATION")
        val degrees = when (requireActivity().windowManager.defaultDisplay.rotation) {
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        return if (openedFacing == CameraCharacteristics.LENS_FACING_FRONT) {
            (sensorOrientation + degrees) % 360
        } else {
            (sensorOrientation - degrees + 360) % 360
        }
    }

    private fun startRecording() {
        // Without an open camera nothing is started, and startJob stays unset, so the matching
        // stopRecording returns at once.
        val device = camera ?: return
        startJob = viewLifecycleOwner.lifecycleScope.launch {
            val dir = File(requireContext().getExternalFilesDir(null), "record").apply { mkdirs() }
            // Each clip goes to its own file, named by the current time in milliseconds, in the
            // app's external "record" directory.
            val file = File(dir, "${System.currentTimeMillis()}.mp4")
            // The recorder is prepared before the session is built, because its surface is part of
            // the session's targets.
            val newRecorder = createRecorder(file).apply { prepare() }
            recorder = newRecorder
            outputFile = file
            RecordController.setLandscape(isLandscape())
            val previewSurface = binding?.viewFinder?.holder?.surface
            val targets = listOf(previewSurface, newRecorder.surface)
            session?.close()
            // The capture session is replaced so frames go to both the preview and the recorder.
            val recordSession = createCaptureSession(device, targets, cameraHandler)
            session = recordSession
            val request = device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                targets.forEach { addTarget(it) }
                set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(30, 30))
            }.build()
            recordSession.setRepeatingRequest(request, null, cameraHandler)
            // The recorder starts only after the repeating request is running.
            newRecorder.start()
            recordViewModel.setRecording(true)
            Log.d(TAG, "Recording started: $file")
        }
    }

    /**
     * 停止当前片段：保存片段和暂停点（文本位置、已录时间），然后回到仅预览
     */
    private fun stopRecording() {
        // Without a start job no clip was started, so there is nothing to save.
        val job = startJob ?: return
        startJob = null
        // This uses the fragment's scope, not the view's, so saving continues after the view is
        // destroyed. Joining first guarantees that recorder and outputFile belong to this clip.
        lifecycleScope.launch {
            job.join()
            val current = recorder ?: return@launch
            val file = outputFile ?: return@launch
            recorder = null
            current.stop()
            current.release()
            recordViewModel.setRecording(false)
            // The pause point pairs the draft's text index (0 without a view) with the time
            // recorded so far.
            val textIndex = binding?.scrollableDraftText?.currentTextIndex() ?: 0
            recordViewModel.onRecordSaved(
                VideoClip(file.absolutePath, orientationHint(), openedFacing),
                PointEntity(textIndex, recordViewModel.timePassedLive.value ?: 0)
            )
            Log.d(TAG, "Recording stopped: $file")
            // After an onPause stop the fragment is not resumed, so the camera is closed instead
            // of returning to preview.
            if (lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                startPreview()
            } else {
                closeCamera()
            }
        }
    }

    // ---------------------------------------------------------------- draft & speech

    override fun onIndexChanged(index: Int) {
        // Scroll index updates are ignored once the fragment is detached.
        if (!isAdded) return
        recordViewModel.setProgress(index)
    }

    override fun onStartRecord() {
        // Recognizer callbacks are moved onto lifecycleScope's main dispatcher before they touch
        // UI or view-model state.
        lifecycleScope.launch { context?.toast("请念台词，自动滚屏") }
    }

    override fun onStopRecord(code: Int) {
        lifecycleScope.launch { recordViewModel.stop() }
    }

    override fun onTimeoutExit() {
        lifecycleScope.launch { recordViewModel.stop() }
    }

    /**
     * Recognized words are handed to the draft view to move the scroll position; they are dropped
     * when the view is gone.
     */
    override fun result(word: String) {
        lifecycleScope.launch { binding?.scrollableDraftText?.onRecognized(word) }
    }
}
