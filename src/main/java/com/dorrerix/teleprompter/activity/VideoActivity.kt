/*
 * Runs a teleprompter recording screen: a DraftView showing the draft text scrolls over a Camera2
 * preview, while a MediaRecorder records from a persistent input surface that is also a target of
 * the capture session. Settings held in VideoConfig (box geometry, font size and colour, speed,
 * camera on or off) are applied in onCreate through initConfig, changed by the touch and click
 * handlers, and written out by saveConfig in onStop. The camera path runs from initCamera (choose
 * a 4:3 video size, register the surface callback) through initializeCamera (open the device,
 * create a session with the preview and recorder surfaces, start the repeating preview). The text
 * of the main start_recording button, together with isRecording, acts as the recording state that
 * onClick dispatches on. Stopping a take opens VideoPreviewActivity, and returning from it goes
 * through onRestart, which resets the screen and sets the camera up again.
 */
package com.dorrerix.teleprompter.activity

import android.content.Intent
import android.graphics.Color
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import android.util.Range
import android.util.Size
import android.util.TypedValue
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.utils.widget.ImageFilterView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.umeng.analytics.MobclickAgent
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.activity.VideoConfig.dFontColor
import com.dorrerix.teleprompter.activity.VideoConfig.dFontSize
import com.dorrerix.teleprompter.activity.VideoConfig.dHeight
import com.dorrerix.teleprompter.activity.VideoConfig.dMarginLeft
import com.dorrerix.teleprompter.activity.VideoConfig.dMarginTop
import com.dorrerix.teleprompter.activity.VideoConfig.dMaxFontSize
import com.dorrerix.teleprompter.activity.VideoConfig.dMinFontSize
import com.dorrerix.teleprompter.activity.VideoConfig.dMinHeight
import com.dorrerix.teleprompter.activity.VideoConfig.dMinWidth
import com.dorrerix.teleprompter.activity.VideoConfig.dSpeed
import com.dorrerix.teleprompter.activity.VideoConfig.dWidth
import com.dorrerix.teleprompter.activity.VideoConfig.seekBarMarginLeft
import com.dorrerix.teleprompter.activity.VideoConfig.vIsCloseCamera
import com.dorrerix.teleprompter.data.Draft
import com.dorrerix.teleprompter.utils.FileUtil
import com.dorrerix.teleprompter.utils.OrientationLiveData
import com.dorrerix.teleprompter.utils.SPUtil
import com.dorrerix.teleprompter.utils.UserUtil
import com.dorrerix.teleprompter.viewmodel.DraftViewModel
import com.dorrerix.teleprompter.widget.AutoFitSurfaceView
import com.dorrerix.teleprompter.widget.CommonConfirmDialog
import com.dorrerix.teleprompter.widget.DraftView
import java.io.File
import java.util.Timer
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class VideoActivity : AppCompatActivity(),
    View.OnClickListener, SeekBar.OnSeekBarChangeListener,
    View.OnTouchListener {

    /**
     * Created in initObservers; its isFirstRecording LiveData is observed with a
     * RecordingStartObserver that is given this activity.
     */
    internal lateinit var videoViewModel: DraftViewModel
    private lateinit var draftDialog: CommonConfirmDialog
    private lateinit var vipDialog: CommonConfirmDialog
    /**
     * Assigned only when the launching intent has extras; the editor launch, onActivityResult and
     * the preview log all read it.
     */
    private lateinit var showDraft: Draft
    /**
     * Reassigned by every createRecorder call, so it always names the file of the most recently
     * built recorder.
     */
    internal lateinit var outputFile: File
    /**
     * Assigned in initializeCamera; onStop and the camera toggle close it.
     */
    internal lateinit var camera: CameraDevice
    internal lateinit var recorder: MediaRecorder
    internal lateinit var viewFinder: AutoFitSurfaceView
    /**
     * Assigned in initializeCamera; the lazy capture requests read its device, so they must not be
     * touched before it exists.
     */
    internal lateinit var session: CameraCaptureSession
    internal lateinit var relativeOrientation: OrientationLiveData
    /**
     * Holds the countdown timer built in countDownTimer.
     */
    internal lateinit var vTimer: Timer

    /**
     * True while the text box is in adjust mode (from show_area_img until save or cancel); onTouch
     * then drags or resizes the box instead of nudging it.
     */
    private var isMove = false
    /**
     * False during adjust mode; taps on the preview or the text then do not toggle the bars, and a
     * long press does not open the editor.
     */
    internal var isShowArea = true
    /**
     * Set by fullScreenDraft and cleared by notFullscreen; the full_area button uses it to choose
     * between them.
     */
    private var isFull = false
    /**
     * resetView sets it back to true; while it is true, back leaves without the discard dialog.
     */
    internal var isFirstRecording = true
    internal var isRecording = false
    /**
     * Guards against starting a second countdown before resetView clears it.
     */
    private var isPressedStart = false
    /**
     * Set when the preview activity is launched, so that onRestart only resets and reopens the
     * camera when coming back from the preview.
     */
    private var isFromPreview = false
    /**
     * The box geometry when adjust mode was entered; cancel_text_area restores it.
     */
    private var initHeight = 0
    private var initWidth = 0
    private var initLeftMargin = 0
    private var initTopMargin = 0
    /**
     * The box geometry just before fullScreenDraft, restored by notFullscreen.
     */
    private var tHeight = 0
    private var tWidth = 0
    private var tLeftMargin = 0
    private var tTopMargin = 0
    /**
     * Display size in pixels, read at the end of onCreate; used to clamp dragging and as the
     * full-screen box size.
     */
    private var screenWidth = 0
    private var screenHeight = 0
    /**
     * Touch-down position within the text box, the reference point for drag deltas.
     */
    private var lastX  = 0
    private var lastY  = 0

    /**
     * Touch-down position within the resize handle, the reference point for resize deltas.
     */
    private var resizeLastX  = 0
    private var resizeLastY  = 0

    /**
     * Time of the last ACTION_DOWN in milliseconds; ACTION_UP compares against it to tell a long
     * hold from a quick tap.
     */
    private var clickTime = 0L

    /**
     * Video width in pixels chosen by enumerateVideoCameras and passed to setVideoSize.
     */
    internal var vWidth = 0

    /**
     * Elapsed recording time in seconds, advanced 0.1 per timer tick and zeroed by resetView.
     */
    var countNumber: Double = 0.0


    /**
     * Video height in pixels, chosen together with vWidth.
     */
    internal var vHeight = 0

    /**
     * Main-thread handler that runs videoTimer.
     */
    private val handler = Handler()
    /**
     * Updates the elapsed-time labels, then posts itself again 100 ms later, so it runs until
     * pauseTimer removes it. The labels show the value from before the increment. The red dot is
     * hidden during even whole seconds: at 2.3 s, toInt() gives 2, so it is invisible; at 3.1 s it
     * is visible, which makes it blink once per second.
     */
    private val videoTimer = object : Runnable{
        override fun run() {
            findViewById<TextView>(R.id.timing_view).text = String.format("%.1f", countNumber)
            findViewById<TextView>(R.id.save_recording).text = "完成(" + countNumber.toInt() + "s)"
            countNumber+=0.1
            handler.postDelayed(this,100)
            if (countNumber.toInt()%2==0){
                findViewById<ImageFilterView>(R.id.red_point_video).visibility = View.INVISIBLE
            }else{
                findViewById<ImageFilterView>(R.id.red_point_video).visibility = View.VISIBLE
            }
        }
    }


    /**
     * Lazily fetched from the application context, so it does not hold on to the activity.
     */
    private val cameraManager: CameraManager by lazy {
        val context = this.applicationContext
        context.getSystemService(CAMERA_SERVICE) as CameraManager
    }

    /**
     * VideoConfig.cameraID names the device here and in initializeCamera.
     */
    private val characteristics: CameraCharacteristics by lazy {
        cameraManager.getCameraCharacteristics(VideoConfig.cameraID)
    }

    /**
     * A persistent input surface outlives the recorder that used it. A throwaway recorder is
     * therefore built on it, prepared so the surface takes on that recorder's configuration, and
     * released. The same surface then serves as a capture session target and as the input of later
     * recorders. Because createRecorder runs here, first access also creates a new outputFile and
     * needs vWidth and vHeight to be set already.
     */
    internal val recorderSurface: Surface by lazy {
        val surface = MediaCodec.createPersistentInputSurface()
        createRecorder(surface).apply {
            prepare()
            release()
        }
        surface
    }
    /**
     * The thread starts when the activity is constructed. Camera callbacks run on it through
     * cameraHandler, and onDestroy ends it with quitSafely.
     */
    private val cameraThread = HandlerThread("CameraThread").apply { start() }
    internal val cameraHandler = Handler(cameraThread.looper)

    /**
     * Targets only the preview surface, so the repeating preview request sends no frames to the
     * encoder. It is built on first use from session, which must already be assigned.
     */
    private val previewRequest: CaptureRequest by lazy {
        session.device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
            addTarget(viewFinder.holder.surface)
        }.build()
    }

    /**
     * Targets both the preview and the recorder surface; the fixed fps range matches
     * setVideoFrameRate(VideoConfig.FPS) in createRecorder.
     */
    internal val recordRequest: CaptureRequest by lazy {
        session.device.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
            addTarget(viewFinder.holder.surface)
            addTarget(recorderSurface)
            set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, Range(VideoConfig.FPS, VideoConfig.FPS))
        }.build()
    }

    /**
     * The steps run in this order: draft text from the extras, views, LiveData observers,
     * listeners, first camera setup, then the saved VideoConfig values. Screen size is read last,
     * and nothing before it needs the size.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_video)
        intent.extras?.run{
            showDraft = Draft(this.getLong("createDate") , this.getString("text").toString())
            findViewById<DraftView>(R.id.float_text_view).text = showDraft.text
            Log.d(TAG, "${showDraft.createDate}  ${showDraft.text}")
        }
        initView()
        initObservers()
        initListener()
        initCamera(true)
        initConfig()
        screenHeight = resources.displayMetrics.heightPixels
        screenWidth = resources.displayMetrics.widthPixels
    }

    /**
     * Each time the screen becomes visible, the top and bottom bars are hidden and scrolling is
     * stopped.
     */
    override fun onStart() {
        super.onStart()
        findViewById<ConstraintLayout>(R.id.recording_title_id).visibility = View.INVISIBLE
        findViewById<ConstraintLayout>(R.id.recording_bottom_layout).visibility = View.INVISIBLE
       findViewById<DraftView>(R.id.float_text_view).scrollStatus = false
    }

    /**
     * Runs only on the way back from VideoPreviewActivity. resetView puts the controls back to
     * their pre-recording state, and initCamera(false) sets the preview up again, since onStop
     * closed the camera.
     */
    override fun onRestart() {
        super.onRestart()
        if (isFromPreview){
            resetView()
            initCamera(false)
        }
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * Settings are persisted first. The camera is then closed inside a catch-all, which also
     * absorbs the exception thrown when camera was never assigned.
     */
    override fun onStop() {
        super.onStop()
        saveConfig()
        try {
            camera.close()
        } catch (exc: Throwable) {
            Log.e(TAG, "Error closing camera", exc)
        }
    }

    /**
     * Stops the elapsed-time ticks, ends the camera thread, and releases the recorder and its
     * surface once a recorder has been assigned.
     */
    override fun onDestroy() {
        super.onDestroy()
        pauseTimer()
        cameraThread.quitSafely()
        if (::recorder.isInitialized) {
            recorder.release()
            recorderSurface.release()
        }
    }

    /**
     * Only a result from the draft editor (request 200) that comes back with code 201 replaces the
     * shown draft text.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == START_ACTIVITY_CODE && resultCode == START_ACTIVITY_CODE + 1){
            val text = data?.getStringExtra("text")
            showDraft.text = text.toString()
            findViewById<DraftView>(R.id.float_text_view).text = text
            Log.d(TAG, "onActivityResult: $text")
        }
    }

    /**
     * The discard action is re-bound on every back press. Confirming it deletes the current output
     * file, sends an analytics event (which one depends on whether the button shows a recording
     * label), and then finishes through the normal back handling. When isFirstRecording is still
     * true, the screen is left at once with no dialog.
     */
    override fun onBackPressed() {
        draftDialog.confirmEvent = {
            if (outputFile.exists()) outputFile.delete()
            if(findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                MobclickAgent.onEvent(applicationContext,"RecordingPause-throw")
            }else {
                MobclickAgent.onEvent(applicationContext, "OnRecording-throw")
            }
            super.onBackPressed()
        }
        if (!isFirstRecording){
            draftDialog.show()
        }else{
            super.onBackPressed()
        }
    }

    /**
     * The bar's progress starts at 0 while speed starts at 1, so progress 4 sets speed 5 on the
     * label, the DraftView and dSpeed. Moving the bar also starts scrolling so the new speed can
     * be seen.
     */
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        seekBarNumberShow()
        findViewById<TextView>(R.id.seek_bar_speed).text = (progress + 1).toString()
        findViewById<DraftView>(R.id.float_text_view).scrollStatus = true
        findViewById<DraftView>(R.id.float_text_view).speed = progress + 1
        dSpeed = progress + 1
        if (findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
            MobclickAgent.onEvent(applicationContext,"RecordingPause-speed")
        }
    }

    /**
     * Puts the speed label above the thumb: 60 px plus the share of the track that the progress
     * covers. Example: a 600 px track, progress 5 and max 10 give 60 + 600*5/10 = 360 px.
     */
    private fun seekBarNumberShow(){
        val speedLabel = findViewById<TextView>(R.id.seek_bar_speed)
        val labelParams = speedLabel.layoutParams as ConstraintLayout.LayoutParams
        val width = findViewById<SeekBar>(R.id.seek_bar).progressDrawable.bounds.width()
        val currentP = findViewById<SeekBar>(R.id.seek_bar).progress
        labelParams.leftMargin = 60 + width * currentP / findViewById<SeekBar>(R.id.seek_bar).max
        findViewById<TextView>(R.id.seek_bar_speed).layoutParams = labelParams
    }


    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    /**
     * When neither recording nor in the scrolling state, the speed preview begun in
     * onProgressChanged is undone: scrolling stops and the text returns to its start.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (!isRecording && findViewById<TextView>(R.id.start_recording).text != "停止滚动"){
            findViewById<DraftView>(R.id.float_text_view).scrollStatus = false
            findViewById<DraftView>(R.id.float_text_view).reset()
        }
    }

    /**
     * Puts the controls back to their state before recording: the start button visible with its
     * first label, the continue controls hidden, the timer text at zero, and the camera and edit
     * icons shown again.
     */
    private fun resetView(){
        isFromPreview = false
        isPressedStart = false
        isFirstRecording = true
        findViewById<ConstraintLayout>(R.id.continue_layout).visibility = View.GONE
        findViewById<TextView>(R.id.start_recording).visibility = View.VISIBLE
        findViewById<TextView>(R.id.start_recording).text = "开始录制"
        countNumber = 0.0
        findViewById<TextView>(R.id.timing_view).text = "0.0"
        findViewById<ImageView>(R.id.recordingImg).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.editImg).visibility = View.VISIBLE
    }

    /**
     * Both dialogs are built once here. The discard dialog's confirm action is set later, in
     * onBackPressed.
     */
    private fun initView(){
        viewFinder = findViewById(R.id.surface_view)
        draftDialog = CommonConfirmDialog(this).apply {
            title = "未保存，确认丢弃？"
            confirmStr = "丢弃"
        }
        vipDialog = CommonConfirmDialog(this).apply {
            title = "您的体验资格已失效，请开通会员后继续使用"
            confirmStr = "好的"
            confirmEvent = {
                startActivity(Intent(this@VideoActivity,VipActivity::class.java))
            }
        }
    }

    private fun initObservers() {
        videoViewModel = ViewModelProvider(this).get(DraftViewModel::class.java)
        videoViewModel.isFirstRecording.observe(this , RecordingStartObserver(this))
    }

    /**
     * Registers this activity as click listener for every control, so onClick dispatches on view
     * id. The text box and the resize handle also report raw touches to onTouch.
     */
    private fun initListener() {
        findViewById<ImageView>(R.id.exitImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.recordingImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.editImg).setOnClickListener(this)
        findViewById<ImageView>(R.id.add_font_size_img).setOnClickListener(this)
        findViewById<ImageView>(R.id.reduce_font_size_img).setOnClickListener(this)
        findViewById<ImageView>(R.id.change_bg_color_img).setOnClickListener(this)
        findViewById<ImageView>(R.id.show_area_img).setOnClickListener(this)
        findViewById<TextView>(R.id.start_recording).setOnClickListener(this)
        findViewById<TextView>(R.id.continue_recording).setOnClickListener(this)
        findViewById<TextView>(R.id.save_recording).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.recording_title_id).setOnClickListener(this)
        findViewById<ConstraintLayout>(R.id.recording_bottom_layout).setOnClickListener(this)
        findViewById<ImageView>(R.id.full_area).setOnClickListener(this)
        findViewById<TextView>(R.id.cancel_text_area).setOnClickListener(this)
        findViewById<TextView>(R.id.save_text_area).setOnClickListener(this)
        findViewById<SeekBar>(R.id.seek_bar).setOnSeekBarChangeListener(this)
        findViewById<DraftView>(R.id.float_text_view).setOnTouchListener(this)
        findViewById<DraftView>(R.id.float_text_view).setOnClickListener(this)
        findViewById<AutoFitSurfaceView>(R.id.surface_view).setOnClickListener(this)
        findViewById<FrameLayout>(R.id.frame_layout).setOnClickListener(this)
        findViewById<ImageView>(R.id.change_area_size).setOnTouchListener(this)
        // A long press opens the editor only outside adjust mode and while not recording.
        // Returning true consumes the press so no click follows it.
        findViewById<DraftView>(R.id.float_text_view).setOnLongClickListener(object : View.OnLongClickListener{
            override fun onLongClick(view: View?): Boolean {
                if (isShowArea && !isRecording){
                    Log.d(TAG, "float_text_view LongClick")
                    startDraftEditActivity()
                    if (findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                        MobclickAgent.onEvent(applicationContext,"RecordingPause-edit")
                    }
                    return true
                }
                return false
            }
        })
    }

    /**
     * Restores the saved box position, size, text colour and size, and the speed, into the views.
     * Font size is in pixels to match addFontSize and reduceFontSize.
     */
    private fun initConfig(){
        findViewById<DraftView>(R.id.float_text_view).run {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.leftMargin = dMarginLeft
            params.topMargin = dMarginTop
            params.width = dWidth
            params.height = dHeight
            layoutParams = params
            setTextColor(dFontColor)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, dFontSize.toFloat())
        }
        // dSpeed is stored as progress + 1, so it is restored as progress dSpeed - 1.
        findViewById<SeekBar>(R.id.seek_bar).progress = dSpeed - 1
        findViewById<TextView>(R.id.seek_bar_speed).text = dSpeed.toString()
        // A non-positive saved margin is treated as no saved value, and the layout's own label
        // position is kept.
        if (seekBarMarginLeft > 0){
            val speedLabel = findViewById<TextView>(R.id.seek_bar_speed)
            val labelParams = speedLabel.layoutParams as ConstraintLayout.LayoutParams
            labelParams.leftMargin = seekBarMarginLeft
            findViewById<TextView>(R.id.seek_bar_speed).layoutParams = labelParams
        }
        // vIsCloseCamera == 0 means the camera is off: the preview is hidden and the main button
        // switches to text-only scrolling.
        if (vIsCloseCamera == 0){
            viewFinder.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.start_recording).text = "开始滚动"
            findViewById<ImageView>(R.id.recordingImg).setImageResource(R.drawable.no_record)
        }
    }

    /**
     * Reads the speed label's current margin into seekBarMarginLeft before saving, so initConfig
     * can put the label back in the same place.
     */
    private fun saveConfig(){
        val speedLabel = findViewById<TextView>(R.id.seek_bar_speed)
        val labelParams = speedLabel.layoutParams as ConstraintLayout.LayoutParams
        seekBarMarginLeft = labelParams.leftMargin
        SPUtil.saveConfig(this, dHeight, dWidth, dMarginLeft, dMarginTop, dSpeed, dFontSize, dFontColor, vIsCloseCamera, seekBarMarginLeft)
    }

    /**
     * Two modes. In adjust mode (isMove) the text box can be dragged and the resize handle changes
     * its size, and the event is always reported as consumed except for taps on the box. Outside
     * adjust mode, a vertical drag on the box only nudges it slightly.
     */
    override fun onTouch(view: View?, event: MotionEvent?): Boolean {
        if (isMove){
            val consumedEvent = true
            if (event == null) return consumedEvent
            if (view?.id == R.id.float_text_view){
                // only a release after a long press counts as consumed
                var clickConsumed = false
                // The coordinates are relative to the touched view, which is why the saved down
                // point stays valid while the view moves under the finger.
                val x = event.x.toInt()
                val y = event.y.toInt()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        clickTime = System.currentTimeMillis()
                        lastX = x
                        lastY = y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        // Example of the clamping below: with screenWidth 1080, a 600 px box and a
                        // leftMargin of 460, a 20 px move gives 480. A further 30 px would give
                        // 510, which is clamped to 1080 - 600 = 480, so the box stays fully on
                        // screen.
                        val disX = (event.x - lastX).toInt()
                        val disY = (event.y - lastY).toInt()
                        run {
                            Log.d(
                                TAG,
                                "H W: screen:$screenHeight $screenWidth view ${view.height} ${view.width}"
                            )
                            val params = view.layoutParams as ConstraintLayout.LayoutParams
                            var leftMargin = disX + params.leftMargin
                            leftMargin = if (leftMargin < 0) 0
                                else if (leftMargin > screenWidth - view.width) screenWidth - view.width else leftMargin
                            params.leftMargin = leftMargin
                            var topMargin = disY + params.topMargin
                            topMargin = if (topMargin < 0) 0
                                else if (topMargin > screenHeight - view.height) screenHeight - view.height else topMargin
                            params.topMargin = topMargin
                            // The new position is written straight to the shared settings, so it
                            // is saved in onStop even if the adjustment is later cancelled in the
                            // layout.
                            dMarginLeft = leftMargin
                            dMarginTop = topMargin
                            view.layoutParams = params
                        }
                    }
                    MotionEvent.ACTION_UP -> {
                        val click = System.currentTimeMillis()
                        // A release more than 200 ms after touch-down is consumed. A quicker tap
                        // returns false, so the view's own handling still delivers onClick.
                        clickConsumed = click - clickTime > 200
                        Log.d(TAG, "click time ${clickTime} $click")
                    }
                }
                // Returning false on down and move leaves the view's own touch processing running,
                // which click and long-click detection depend on.
                return clickConsumed
            }else if (view?.id == R.id.change_area_size){
                val x = event.x.toInt()
                val y = event.y.toInt()
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        clickTime = System.currentTimeMillis()
                        resizeLastX = x
                        resizeLastY = y
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val disX = (event.x - resizeLastX).toInt()
                        val disY = (event.y - resizeLastY).toInt()
                        val container = findViewById<DraftView>(R.id.float_text_view)
                        val params = container.layoutParams as ConstraintLayout.LayoutParams
                        // Width and height grow by the drag delta, with dMinWidth and dMinHeight
                        // as lower limits and no upper limit. Example: width 400 and a delta of
                        // -250 give 150, which becomes dMinWidth if that is larger.
                        var width = params.width + disX
                        if (width < dMinWidth) width = dMinWidth
                        params.width = width
                        var height = params.height + disY
                        if (height < dMinHeight) height = dMinHeight
                        params.height = height
                        dHeight = height
                        dWidth = width
                        container.layoutParams = params
                    }
                }
            }
            return consumedEvent
        }
        // Outside adjust mode the box moves by a tenth of the vertical delta, against the finger.
        // Example: dragging down 35 px shifts it up 3 px, because of integer division.
        if(view?.id == R.id.float_text_view){
            when (event?.action) {
                MotionEvent.ACTION_DOWN -> {
                    clickTime = System.currentTimeMillis()
                    lastY = event!!.y.toInt()
                }
                MotionEvent.ACTION_MOVE -> {
                    val disY = (event!!.y - lastY).toInt()
                    findViewById<DraftView>(R.id.float_text_view).y = findViewById<DraftView>(R.id.float_text_view).y - disY/10
                }
            }
            }
        return super.onTouchEvent(event)
    }

    /**
     * Begins the 100 ms self-reposting ticks of videoTimer; pauseTimer removes them.
     */
    internal fun startTimer(){
        handler.post(videoTimer)
    }

    private fun pauseTimer(){
        handler.removeCallbacks(videoTimer)
    }

    /**
     * Clicks are dispatched by view id. For start_recording, the pair (isRecording, button text)
     * selects the action, so the button labels must stay exactly as they are set elsewhere in this
     * class.
     */
    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.exitImg -> {
                onBackPressed()
            }
            R.id.editImg -> {
                startDraftEditActivity()
            }
            R.id.start_recording -> {
                // Starting needs VIP or trial VIP status; otherwise only the upgrade dialog is
                // shown.
                if (!isRecording && findViewById<TextView>(R.id.start_recording).text == "开始录制"){
                    if (!UserUtil.isVip() && !UserUtil.isTrialVip()){
                        vipDialog.show()
                        return
                    }
                    // isPressedStart blocks a second countdown from repeated taps; resetView clears
                    // it.
                    if (!isPressedStart){
                        isPressedStart = true
                        hideInRecording()
                        countDownTimer()
                    }
                }
                else if (isRecording && findViewById<TextView>(R.id.start_recording).text == "暂停录制"){
                    // Pause: scrolling and the elapsed-time ticks stop, the start button gives way
                    // to the continue/save row, and the recorder is paused on the IO dispatcher.
                    isRecording = false
                    findViewById<DraftView>(R.id.float_text_view).scrollStatus = false
                    findViewById<TextView>(R.id.start_recording).visibility = View.GONE
                    findViewById<ConstraintLayout>(R.id.continue_layout).visibility = View.VISIBLE
                    pauseTimer()
                    pauseRecord()
                    MobclickAgent.onEvent(applicationContext,"OnRecoding-pause")
                }
                else if (isRecording && findViewById<TextView>(R.id.start_recording).text == "完成"){
                    // Finishing from the main button follows the same path as save_recording,
                    // apart from the analytics event.
                    isRecording = false
                    stopRecord()
                }
                else if (!isRecording && findViewById<TextView>(R.id.start_recording).text == "开始滚动"){
                    // With the camera off, the button only scrolls the text from the top. The
                    // analytics event records the current text colour.
                    findViewById<DraftView>(R.id.float_text_view).reset()
                    findViewById<DraftView>(R.id.float_text_view).scrollStatus = true
                    findViewById<TextView>(R.id.start_recording).text = "停止滚动"
                    if(findViewById<DraftView>(R.id.float_text_view).currentTextColor == Color.BLACK){
                        MobclickAgent.onEvent(applicationContext,"black-StartScrolling")
                    }else{
                        MobclickAgent.onEvent(applicationContext,"white-StartScrolling")
                    }
                }
                else if (!isRecording && findViewById<TextView>(R.id.start_recording).text == "停止滚动"){
                    // Stops scrolling without resetting, so the next start resets to the top
                    // again.
                    findViewById<DraftView>(R.id.float_text_view).scrollStatus = false
                    findViewById<TextView>(R.id.start_recording).text = "开始滚动"
                }
            }
            R.id.continue_recording -> {
                // Acts only when the label is "继续". It reverses the pause steps: isRecording,
                // scrolling, ticks and the recorder all resume.
                if (findViewById<TextView>(R.id.continue_recording).text == "继续"){
                    isRecording = true
                    findViewById<TextView>(R.id.start_recording).visibility = View.VISIBLE
                    findViewById<ConstraintLayout>(R.id.continue_layout).visibility = View.GONE
                    findViewById<DraftView>(R.id.float_text_view).scrollStatus = true
                    startTimer()
                    resumeRecord()
                }
            }
            // Finishes the take: the ticks stop, the recorder is stopped and reset, and the
            // preview activity opens.
            R.id.save_recording ->{
                isRecording = false
                stopRecord()
                MobclickAgent.onEvent(applicationContext,"RecordingPause-done")
            }
            R.id.change_bg_color_img ->{
                // Toggles between black and white text. The background is the opposite colour at
                // alpha 64 of 255, which keeps the camera visible behind the text. The colour is
                // stored in dFontColor so it is saved.
                if (findViewById<DraftView>(R.id.float_text_view).currentTextColor == Color.BLACK){
                    findViewById<DraftView>(R.id.float_text_view).setTextColor(Color.WHITE)
                    findViewById<DraftView>(R.id.float_text_view).setBackgroundColor(Color.argb(64,0,0,0))
                    dFontColor = Color.WHITE
                }else{
                    findViewById<DraftView>(R.id.float_text_view).setTextColor(Color.BLACK)
                    findViewById<DraftView>(R.id.float_text_view).setBackgroundColor(Color.argb(64,255,255,255))
                    dFontColor = Color.BLACK
                }
                if (findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                    MobclickAgent.onEvent(applicationContext,"RecordingPause-SwitchColors")
                }else{
                    MobclickAgent.onEvent(applicationContext,"OnRecording-SwitchColors")
                }
            }
            R.id.add_font_size_img ->{
                addFontSize()
            }
            R.id.reduce_font_size_img ->{
                reduceFontSize()
            }
            R.id.full_area ->{
                if (isFull){
                    notFullscreen()
                }else{
                    fullScreenDraft()
                }
            }
            // Outside adjust mode, a tap on the background, the preview or the text toggles the
            // top and bottom bars and hides the adjust controls.
            R.id.frame_layout, R.id.surface_view, R.id.float_text_view ->{
                if (isShowArea){
                    hideOrShow()
                    hiddenArea()
                }
            }
            R.id.show_area_img -> {
                // Enters adjust mode: the current geometry is saved for cancel, isMove routes
                // touches to dragging and resizing, and the handle and adjust buttons are shown.
                isShowArea = false
                findViewById<DraftView>(R.id.float_text_view).run {
                    val params = layoutParams as ConstraintLayout.LayoutParams
                    initHeight = params.height
                    initWidth = params.width
                    initLeftMargin = params.leftMargin
                    initTopMargin = params.topMargin
                }
                isMove = true
                findViewById<ImageView>(R.id.change_area_size).visibility = View.VISIBLE
                hideOrShow()
                showArea()
                findViewById<ConstraintLayout>(R.id.float_text_view_time).visibility = View.INVISIBLE
                if (findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                    MobclickAgent.onEvent(applicationContext,"RecordingPause-adjustrea")
                }else{
                    MobclickAgent.onEvent(applicationContext,"OnRecording-adjustrea")
                }
            }
            // Keeps the geometry made while adjusting, which is already in the layout and in
            // VideoConfig, and leaves adjust mode.
            R.id.save_text_area ->{
                isShowArea = true
                isMove = false
                findViewById<ImageView>(R.id.change_area_size).visibility = View.INVISIBLE
                hiddenArea()
                hideOrShow()
                findViewById<ConstraintLayout>(R.id.float_text_view_time).visibility = View.VISIBLE
                MobclickAgent.onEvent(applicationContext,"display-NotFullScreen")
            }
           R.id.cancel_text_area ->{
               // Puts back the layout geometry saved when adjust mode was entered, then leaves
               // adjust mode the same way as save.
               findViewById<DraftView>(R.id.float_text_view).run {
                   val params = layoutParams as ConstraintLayout.LayoutParams
                   params.leftMargin = initLeftMargin
                   params.topMargin = initTopMargin
                   params.width = initWidth
                   params.height = initHeight
                   layoutParams = params
               }
               isShowArea = true
               isMove = false
               findViewById<ImageView>(R.id.change_area_size).visibility = View.INVISIBLE
               hiddenArea()
               hideOrShow()
               findViewById<ConstraintLayout>(R.id.float_text_view_time).visibility = View.VISIBLE
               MobclickAgent.onEvent(applicationContext,"display-Cancel")
            }
            R.id.recordingImg ->{
                // Toggles the camera. Turning it off stops the repeating request, closes the
                // session and the device, and switches the button to scrolling mode. Turning it on
                // runs initCamera(false) and switches the button back to recording mode.
                // vIsCloseCamera keeps the choice for saveConfig.
                if (viewFinder.visibility == View.VISIBLE){
                    vIsCloseCamera = 0
                    viewFinder.visibility = View.INVISIBLE
                    if (::camera.isInitialized) {
                        if (::session.isInitialized){
                            session.stopRepeating()
                        }
                        if (::session.isInitialized){
                            session.close()
                        }
                        camera.close()
                        findViewById<TextView>(R.id.start_recording).text = "开始滚动"
                    }

                    findViewById<ImageView>(R.id.recordingImg).setImageResource(R.drawable.no_record)
                }else{
                    vIsCloseCamera = 1
                    viewFinder.visibility = View.VISIBLE
                    initCamera(false)
                    findViewById<TextView>(R.id.start_recording).text = "开始录制"
                    findViewById<ImageView>(R.id.recordingImg).setImageResource(R.drawable.recording)
                }
                MobclickAgent.onEvent(applicationContext,"Doc-OnOff-camera")
            }
        }
    }


    /**
     * Sends the draft's createDate and text with isEdit set. The edited text returns through
     * onActivityResult under request code 200.
     */
    private fun startDraftEditActivity(){
        val intent = Intent(this, DraftEditActivity::class.java).apply {
            action = DraftEditActivity.ACTION_EDIT
            val bundle = Bundle().apply {
                putLong("createDate", showDraft.createDate)
                putString("text", showDraft.text)
                putBoolean("isEdit", true)
            }
            putExtras(bundle)
        }
        startActivityForResult(intent, START_ACTIVITY_CODE)
        if(findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
            MobclickAgent.onEvent(applicationContext,"edit")
            MobclickAgent.onEvent(applicationContext,"RecordingPause-EditIcon")
        }
    }

    /**
     * Passes the path of the finished file. isFromPreview makes onRestart reset the screen when
     * the user comes back.
     */
    private fun startVideoPreviewActivity(){
        val intent = Intent(this, VideoPreviewActivity::class.java).apply {
            putExtra("path", outputFile.absolutePath)
        }
        Log.d(TAG, "intent ${outputFile.absolutePath}  ${showDraft.createDate} ${showDraft.text}")
        isFromPreview = true
        startActivity(intent)
    }

    /**
     * Hides the camera toggle and the edit icon once a countdown starts; resetView shows them
     * again.
     */
    private fun hideInRecording(){
        findViewById<ImageView>(R.id.recordingImg).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.editImg).visibility = View.INVISIBLE
    }

    /**
     * Toggles the bars using the title bar's visibility as state: INVISIBLE means hidden, so the
     * bars are shown and the time overlay on the text box is hidden, and the other way round.
     */
    internal fun hideOrShow(){
        if (findViewById<ConstraintLayout>(R.id.recording_title_id).visibility == View.INVISIBLE){
            findViewById<ConstraintLayout>(R.id.recording_title_id).visibility = View.GONE
            findViewById<ConstraintLayout>(R.id.recording_bottom_layout).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.recording_title_id).visibility = View.VISIBLE
            findViewById<ConstraintLayout>(R.id.float_text_view_time).visibility = View.INVISIBLE
            Log.d(TAG, "hideOrShow : show")
        }else{
            findViewById<ConstraintLayout>(R.id.recording_title_id).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.recording_bottom_layout).visibility = View.INVISIBLE
            findViewById<ConstraintLayout>(R.id.float_text_view_time).visibility = View.VISIBLE
            Log.d(TAG, "hideOrShow : hide")
        }
    }

    /**
     * Hides the cancel, save and full-screen controls of adjust mode.
     */
    private fun hiddenArea(){
        findViewById<TextView>(R.id.cancel_text_area).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.save_text_area).visibility = View.INVISIBLE
        findViewById<ImageView>(R.id.full_area).visibility = View.INVISIBLE
    }

    private fun showArea(){
        findViewById<TextView>(R.id.cancel_text_area).visibility = View.VISIBLE
        findViewById<TextView>(R.id.save_text_area).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.full_area).visibility = View.VISIBLE
    }

    /**
     * Restores the geometry saved by fullScreenDraft and shows the resize handle again.
     */
    private fun notFullscreen(){
        findViewById<ImageView>(R.id.full_area).setImageResource(R.drawable.full_area_ic)
        findViewById<ImageView>(R.id.change_area_size).visibility = View.VISIBLE
        findViewById<DraftView>(R.id.float_text_view).run {
            val params = layoutParams as ConstraintLayout.LayoutParams
            params.leftMargin = tLeftMargin
            params.topMargin = tTopMargin
            params.width = tWidth
            params.height = tHeight
            layoutParams = params
        }
        isFull = false
    }

    /**
     * Shows the half-screen icon on the full_area button so that the next tap selects
     * notFullscreen.
     */
    private fun fullScreenDraft(){
        findViewById<ImageView>(R.id.full_area).setImageResource(R.drawable.half_full_area_ic)
        // The current geometry is saved in tLeftMargin, tTopMargin, tHeight and tWidth so
        // notFullscreen can restore it; the box then fills the screen from the top-left corner.
        findViewById<ImageView>(R.id.change_area_size).visibility = View.GONE
        findViewById<DraftView>(R.id.float_text_view).run {
            val params = layoutParams as ConstraintLayout.LayoutParams
            tLeftMargin = params.leftMargin
            tTopMargin = params.topMargin
            tHeight = params.height
            tWidth = params.width
            params.width = screenWidth
            params.height = screenHeight
            params.leftMargin = 0
            params.topMargin = 0
            layoutParams = params
        }
        isFull = true
    }

    private fun addFontSize(){
        // Grows by 3 px while below dMaxFontSize. The check comes before the step, so with a max
        // of 60 and a size of 59 the result is 62. The analytics event depends on whether a
        // recording label is shown.
        if (dFontSize < dMaxFontSize){
            dFontSize += 3
            findViewById<DraftView>(R.id.float_text_view).setTextSize(TypedValue.COMPLEX_UNIT_PX, dFontSize.toFloat())
            if(findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                MobclickAgent.onEvent(applicationContext,"RecordingPause-FontSize+")
            }else{
                MobclickAgent.onEvent(applicationContext,"OnRecording-FontSize+")
            }
        }
    }

    /**
     * Shrinks by 3 px while above dMinFontSize, with the same before-the-step check as
     * addFontSize, so the size can end up to 2 px below the minimum.
     */
    private fun reduceFontSize(){
        if (dFontSize > dMinFontSize){
            dFontSize -= 3
            findViewById<DraftView>(R.id.float_text_view).setTextSize(TypedValue.COMPLEX_UNIT_PX, dFontSize.toFloat())
            if(findViewById<TextView>(R.id.start_recording).text != "暂停录制" && findViewById<TextView>(R.id.start_recording).text != "完成"){
                MobclickAgent.onEvent(applicationContext,"RecordingPause-FontSize-")
            }else{
                MobclickAgent.onEvent(applicationContext,"OnRecording-FontSize-")
            }
        }
    }

    private fun countDownTimer(){
        // seconds left before recording starts, shared with the timer task
        val timing = AtomicReference<Int?>(3)
        // A non-daemon Timer runs CountDownTimerTask at once and then every 1000 ms, sharing the
        // count with it through the AtomicReference.
        vTimer = Timer(false).apply {
            schedule(CountDownTimerTask(this@VideoActivity, timing), 0L, 1000L)
        }
    }

    private fun stopRecord(){
        pauseTimer()
        // Stop and reset run off the main thread. reset returns the recorder to its idle state, so
        // it has to be configured again before another take. The preview activity is launched only
        // after stop returns, so the file is finalised by then.
        lifecycleScope.launch(Dispatchers.IO) {
            recorder.stop()
            recorder.reset()
            Log.d(TAG, "Recording stop")
            startVideoPreviewActivity()
        }

    }

    /**
     * Pauses the recorder on the IO dispatcher; resumeRecord reverses it on the same dispatcher.
     */
    private fun pauseRecord(){
        lifecycleScope.launch(Dispatchers.IO) {
            recorder.pause()
            Log.d(TAG, "Recording paused")
        }
    }

    private fun resumeRecord(){
        lifecycleScope.launch(Dispatchers.IO) {
            recorder.resume()
            Log.d(TAG, "Recording resume")
        }
    }

    /**
     * The video size is chosen before anything else because createRecorder, run through
     * recorderSurface, reads vWidth and vHeight. The surface callback is given isFirstInit, and
     * orientation changes are observed for the life of this activity.
     */
    private fun initCamera(isFirstInit: Boolean){
        enumerateVideoCameras()
        viewFinder.holder.addCallback(ViewFinderSurfaceCallback(this, isFirstInit))
        Log.d(TAG, "initCamera")
        relativeOrientation = OrientationLiveData(this, characteristics).apply {
            observe(this@VideoActivity, OrientationLogObserver)
        }
    }

    /**
     * Each call creates a new output file and points the recorder at it. The sources are set
     * before the output format, and the encoders and video size after it, as MediaRecorder's setup
     * order requires. The recorder records from the supplied surface rather than opening the
     * camera itself.
     */
    internal fun createRecorder(surface: Surface): MediaRecorder = MediaRecorder().apply {
        outputFile = FileUtil.createFile(this@VideoActivity, VideoConfig.extension)
        setOutputFile(outputFile.absolutePath)
        setAudioSource(MediaRecorder.AudioSource.MIC)
        setVideoSource(MediaRecorder.VideoSource.SURFACE)
        setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
        setVideoEncodingBitRate(RECORDER_VIDEO_BITRATE)
        setVideoFrameRate(VideoConfig.FPS)
        // A 270° hint rotates playback for the sensor mounted on camera VideoConfig.cameraID.
        setOrientationHint(270)
        setVideoSize(vWidth, vHeight)
        Log.d(TAG, "createRecorder: w:$vWidth h:$vHeight")
        setVideoEncoder(MediaRecorder.VideoEncoder.H264)
        setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
        setInputSurface(surface)
        Log.d(TAG, "createRecorder")
    }

    /**
     * Runs on the main dispatcher, with camera callbacks on cameraHandler. The device must be open
     * before the session, and both surfaces are listed in the session so that later requests may
     * target either one. Only the preview request repeats at this point.
     */
    internal fun initializeCamera() = lifecycleScope.launch(Dispatchers.Main) {
        camera = openCamera(cameraManager, VideoConfig.cameraID, cameraHandler)
        val targets = listOf(viewFinder.holder.surface, recorderSurface)
        session = createCaptureSession(camera, targets, cameraHandler)
        session.setRepeatingRequest(previewRequest, null, cameraHandler)
        Log.d(TAG, "initializeCamera")
    }

    /**
     * Suspends until CameraOpenStateCallback resumes or fails the continuation with the device.
     * Because this is a cancellable suspension, cancelling the launching coroutine ends the wait.
     */
    internal suspend fun openCamera(
        manager: CameraManager, cameraId: String, handler: Handler? = null
    ): CameraDevice = suspendCancellableCoroutine { cont ->
        manager.openCamera(cameraId, CameraOpenStateCallback(cont, this, manager, cameraId, handler), handler)
        Log.d(TAG, "openCamera")
    }

    /**
     * Suspends until CaptureSessionStateCallback completes the continuation. Unlike openCamera,
     * this wait cannot be cancelled.
     */
    internal suspend fun createCaptureSession(
        device: CameraDevice,
        targets: List<Surface>,
        handler: Handler? = null
    ): CameraCaptureSession = suspendCoroutine { cont ->
        device.createCaptureSession(targets, CaptureSessionStateCallback(cont, this, device, targets, handler), handler)
        Log.d(TAG, "createCaptureSession")
    }

    /**
     * The screen size is swapped into landscape order only to compare it, in the log, with the
     * camera sizes, which are listed in landscape order.
     */
    private fun enumerateVideoCameras() {
        var screenWidth = this.resources.displayMetrics.widthPixels
        var screenHeight = this.resources.displayMetrics.heightPixels
        if (screenWidth <= screenHeight){
            val tmp =screenWidth
            screenWidth = screenHeight
            screenHeight = tmp
        }
        Log.d(TAG, "screen size: w:$screenWidth h:$screenHeight w/h:${screenWidth.toFloat() / screenHeight}")
        val configMap = characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
        var matchSize: Size? = null
        val sizes = configMap.getOutputSizes(MediaRecorder::class.java)
        // Only sizes whose width/height as a Float equals 1.3333334f count as 4:3, so 1440x1080
        // and 1920x1440 qualify and 1920x1080 does not. Between 1440x1080 and 1920x1440, the
        // larger pixel count, 1920x1440, wins.
        for (size in sizes) {
            Log.d(TAG, "camera size w:${size.width} h:${size.height} w/h:${size.width.toFloat() / size.height}")
            // keep the largest 4:3 output size
            if (size.width.toFloat() / size.height == 1.3333334f) {
                if (matchSize == null || size.height * size.width > matchSize.height * matchSize.width) {
                    matchSize = size
                }
            }
        }

        // Needs at least one 4:3 recorder size; with none, matchSize stays null and the !! throws.
        vHeight = matchSize!!.height
        vWidth = matchSize.width
        Log.d(TAG, "best size: w:$vWidth x h:$vHeight w/h:${vWidth.toFloat() / vHeight}")
    }

    companion object {
        private const val TAG = "VideoActivity"
        /**
         * 10,000,000 bits per second for the video track.
         */
        private const val RECORDER_VIDEO_BITRATE: Int = 10_000_000
        /**
         * Request code for the draft editor; onActivityResult expects the result code to be this
         * plus 1, that is 201.
         */
        private const val START_ACTIVITY_CODE = 200
    }
}
