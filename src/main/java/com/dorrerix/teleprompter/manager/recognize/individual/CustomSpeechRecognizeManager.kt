/*
 * Streams microphone audio through an on-device Sherpa NCNN recognizer and passes newly recognized
 * text to a listener, either one character at a time or as a whole block. startRecognize stops any
 * earlier session, opens an AudioRecord at 16 kHz mono 16-bit, and starts a thread that runs
 * handle until isRecording is cleared. A one-second timer ends the session through
 * stopRecognize(true) once no recognition has been noted for the timeout. Ending a session with
 * reporting sends its start time, end time and duration through ReportRepository.
 */
package com.dorrerix.teleprompter.manager.recognize.individual

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.k2fsa.sherpa.ncnn.RecognizerConfig
import com.k2fsa.sherpa.ncnn.SherpaNcnn
import com.k2fsa.sherpa.ncnn.getDecoderConfig
import com.k2fsa.sherpa.ncnn.getFeatureExtractorConfig
import com.k2fsa.sherpa.ncnn.getModelConfig
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.ReportDetailRequest
import com.dorrerix.teleprompter.manager.recognize.RecognizeStateAndResultListener
import com.dorrerix.teleprompter.constant.type.RecognizeType
import com.dorrerix.teleprompter.api.ReportRepository
import common.core.feature.util.text.getFirstNumberEnglishTextBlock
import common.core.feature.util.text.isBlockChar
import com.dorrerix.base.utils.launchCoroutine
import com.dorrerix.logger.AppLogger
import kotlinx.coroutines.GlobalScope
import kotlin.concurrent.thread
import timber.log.Timber

@SuppressLint("StaticFieldLeak")
object CustomSpeechRecognizeManager : DefaultLifecycleObserver {
    var startRecordTime = 0L//报告用
    private var lastRecognizeTime = 0L//最后一次识别文字的时间

    var listener: RecognizeStateAndResultListener? = null
    private var timer: java.util.Timer? = null
    /**
     * 1000 * 60 * 5 = 300000 ms, five minutes without a recognizeSuccess call.
     */
    private const val timeout = 1000 * 60 * 5//超时退出

    private val audioSource = MediaRecorder.AudioSource.VOICE_RECOGNITION
    private val sampleRateInHz = 16000
    private val channelConfig = AudioFormat.CHANNEL_IN_MONO
    private val audioFormat = AudioFormat.ENCODING_PCM_16BIT

    /**
     * Assigned only when initModel succeeds; if it throws, the property stays uninitialized.
     */
    lateinit var model:SherpaNcnn
    private val useGPU=true
    private var audioRecord: AudioRecord? = null
    private var recordingThread: Thread? = null

    /**
     * Written by the caller's thread and read by the recording loop, so it must be volatile for
     * the loop to see the stop.
     */
    @Volatile
    private var isRecording: Boolean = false

    /**
     * The recognizer is built once, when the object is first used, and is shared by every session.
     */
    init {
        initModel()
    }

    fun handle() {
        // 0.1 * 16000 = 1600 samples per read.
        val bufferSize = (0.1 * sampleRateInHz).toInt() // 0.1 seconds
        val buffer = ShortArray(bufferSize)
        // Prefix of the recognizer's current text that has already been handed to the listener.
        var originText = ""
        var willStopText=""
        while (isRecording) {
            val ret = audioRecord?.read(buffer, 0, buffer.size)

            if (ret != null && ret > 0) {
                // Maps 16-bit samples into floats: -32768 becomes -1.0 and 32767 becomes about
                // 0.99997.
                val samples = FloatArray(ret) { buffer[it] / 32768.0f }
                model.acceptSamples(samples)
                // Decodes everything the fed samples allow before the text is read.
                while (model.isReady()) {
                    model.decode()
                }

                val isEndpoint = model.isEndpoint()
                val text = model.getText().trim()

                if (isEndpoint) {
                    AppLogger.info("isEndpoint------------------$text",true)
                    // After a reset the next text starts from empty, so it usually no longer
                    // begins with originText and delivery restarts at index 0.
                    model.reset()
                }

                // Only the part after the text already delivered is new
                val start = if (text.startsWith(originText)) {
                    originText.length
                } else {
                    0
                }
                // For example, originText "ab" and text "abcd" give start 2, so "c" and then "d"
                // are sent.
                if (start < text.length) {
                    for (index in start..text.lastIndex) {
                        val newText=text.substring(index)
                        AppLogger.info("processSamples------------------$newText",true)
                        // A character that passes isBlockChar ends the per-character output. The block
                        // returned from that index is sent as one result, and originText advances
                        // only up to its end.
                        if(text[index].isBlockChar()){
                            willStopText=text.getFirstNumberEnglishTextBlock(index)
                            listener?.result(willStopText)
                            originText=text.substring(0,index+willStopText.length)
                            break
                        }else{
                            listener?.result(text[index].toString())
                        }
                    }
                }

                // With no block sent, the whole text counts as delivered; after a block, only the
                // prefix set above counts, and willStopText is cleared for the next read.
                if(willStopText.isBlank()){
                    originText=text
                }else{
                    willStopText=""
                }
            }
        }
    }

    private fun initModel() {
        try {
            val featExtConfig = getFeatureExtractorConfig(sampleRate = sampleRateInHz.toFloat(), featureDim = 80)
            // The double-bang throws if no config is returned, and the catch below logs it.
            val modelConfig = getModelConfig(type = 2, useGPU = useGPU)!!
            val decoderConfig = getDecoderConfig("greedy_search", 4)

            val config = RecognizerConfig(
                featConfig = featExtConfig,
                modelConfig = modelConfig,
                decoderConfig = decoderConfig,
                enableEndpoint = true,
                rule1MinTrailingSilence = 2.0f,
                rule2MinTrailingSilence = 0.8f,
                rule3MinUtteranceLength = 20.0f,
            )

            model = SherpaNcnn(
                config = config,
                assetManager = TeleApplication.getInstance().assets,
            )


        } catch (e: Exception) {
            AppLogger.error("Individual:initModelError------------------$e")
        }
    }

    //上报详情
    private fun reportDetail() {
        // The session's start is taken and cleared at once, so a session started meanwhile keeps
        // its own.
        val sessionStartTime = startRecordTime
        // Example: a start of 1000 and an end of 61000 report a duration of 60000.
        startRecordTime = 0
        GlobalScope.launchCoroutine {
            val endRecordTime = System.currentTimeMillis()
            ReportRepository.reportDetail(
                ReportDetailRequest(
                    sessionStartTime,
                    endRecordTime,
                    endRecordTime - sessionStartTime, model= RecognizeType.Sherpa.value
                )
            )
        }
    }

    //开始超时检测
    private fun startTimeoutCheck() {
        // Cancels any earlier timer, so only one runs at a time.
        stopCheck()
        lastRecognizeTime = System.currentTimeMillis()
        // The first check runs after one second, then once every second; it fires when more than
        // 300000 ms pass after lastRecognizeTime.
        timer = kotlin.concurrent.timer(initialDelay = 1000, period = 1000) {
            val current = System.currentTimeMillis()
            if (current - lastRecognizeTime > timeout) {
                listener?.onTimeoutExit()
                stopRecognize(true)
            }
        }
    }

    //停止超时检测
    private fun stopCheck() {
        timer?.cancel()
        timer = null
    }


    @SuppressLint("MissingPermission")
    fun initMicrophone(): Boolean {
        // The buffer is twice the platform minimum to give the reads more room.
        val numBytes = AudioRecord.getMinBufferSize(sampleRateInHz, channelConfig, audioFormat)
        audioRecord = AudioRecord(
            audioSource,
            sampleRateInHz,
            channelConfig,
            audioFormat,
            numBytes * 2
        )
        return audioRecord?.state == AudioRecord.STATE_INITIALIZED
    }

    //销毁时回调
    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // The timer is cancelled even when no recording is running.
        stopCheck()
        if (isRecording) {
            Timber.d("CustomSpeechRecognizeManager:onDestroy")
            stopRecognize(true)
        }
    }


    //识别到文字
    fun recognizeSuccess() {
        // Called from outside to push back the timeout; without it a session ends five minutes
        // after it starts.
        lastRecognizeTime = System.currentTimeMillis()
    }

    //开始识别
    fun startRecognize(recListener: RecognizeStateAndResultListener) {
        try{
            // Ends any running session without a report, so a restart never leaves two recording
            // loops.
            stopRecognize(false)
            startRecordTime = System.currentTimeMillis()
            startTimeoutCheck()
            listener = recListener
            listener?.onStartRecord()
            // If the microphone cannot be opened, isRecording stays false, so a later
            // stopRecognize does nothing.
            if (!initMicrophone()) {
                stopCheck()
                return
            }
            audioRecord!!.startRecording()
            isRecording = true
            // Starts the thread at once; the model is reset on that thread before the loop reads
            // audio.
            recordingThread= thread(true) {
                model.reset(true)
                handle()
            }
        }catch(e:Exception){
            stopCheck()
            AppLogger.error("Individual:startRecognizeError------------------$e")
        }

        AppLogger.info("Individual:startRecognize------------------",true)
    }

    //结束识别
    fun stopRecognize(isReport: Boolean) {
        // Repeated calls, or calls after a failed start, return here.
        if (!isRecording) return
        // Cleared first so the loop, which may still be running, sends no more results to the old
        // listener.
        listener = null
        isRecording = false
        // Stopping the recorder lets the current blocking read return, so the loop can see the
        // flag and exit.
        audioRecord?.stop()
        // Waits for the recording loop to end, so it never shares the model with the next session.
        recordingThread?.join()
        audioRecord?.release()
        audioRecord = null
        stopCheck()
        AppLogger.info("Individual:stopRecognize------------------",true)
        if (isReport) {
            reportDetail()
        }
    }

}
