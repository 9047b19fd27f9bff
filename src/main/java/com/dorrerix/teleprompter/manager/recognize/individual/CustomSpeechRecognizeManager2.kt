/*
 * Turns a WAV file into timed sentence entries using an offline recognizer and a voice activity
 * detector (VAD). initModel must have finished its background work before beginSpeechToTextWithVad
 * runs, because both the recognizer and the VAD are lateinit fields set only there. Recognition
 * feeds the samples to the VAD in 512-sample chunks through splitSamples. Each detected speech
 * segment is decoded by runSecondPass and split into sentences by generateSubtitles, shifted by
 * the segment's start time. The isWork flag, set through changeWorkStatus, is shared state that
 * lets another caller stop the chunk loop between chunks.
 */
package com.dorrerix.teleprompter.manager.recognize.individual

import android.annotation.SuppressLint

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.Vad
import com.k2fsa.sherpa.onnx.WaveReader
import com.k2fsa.sherpa.onnx.getFeatureConfig
import com.k2fsa.sherpa.onnx.getOfflineModelConfig
import com.k2fsa.sherpa.onnx.getVadModelConfig
import com.dorrerix.teleprompter.base.TeleApplication

import com.dorrerix.logger.AppLogger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import timber.log.Timber

/**
 * A single shared instance, so the recognizer, the VAD and the isWork flag are the same for every
 * caller.
 */
@SuppressLint("StaticFieldLeak")
object CustomSpeechRecognizeManager2 :DefaultLifecycleObserver {

    /**
     * 协程作用域
     */
    private val coroutineScope : CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // 离线识别器
    lateinit var offlineRecognizer: OfflineRecognizer

    // vad语音检测
    lateinit var vad: Vad

    // 标志位，标识识别任务是否继续执行
    private var isWork: Boolean =true

    // 采样率
    const val sampleRateInHz = 16000

    /**
     * 初始化模型
     */
     fun initModel() {
        // The launch returns at once; if anything here throws, the error is only logged and the
        // lateinit fields stay unset, so later recognition fails and is caught there.
        coroutineScope.launch(Dispatchers.IO) {
            try {
                // 初始化解码器
                val featConfig = getFeatureConfig(sampleRate = sampleRateInHz, featureDim = 80)
                // A null model config makes the !! throw, which the catch below logs.
                val modelConfig = getOfflineModelConfig(type = 15)!!
                val recognizerConfig = OfflineRecognizerConfig(featConfig = featConfig, modelConfig = modelConfig)
                offlineRecognizer= OfflineRecognizer(assetManager = TeleApplication.requireInstance().assets, config = recognizerConfig)

                // 初始化vad模型
                val vadModelConfig= getVadModelConfig(0)
                vad = Vad(assetManager = TeleApplication.requireInstance().assets, config = vadModelConfig!!)
            }catch (e: Exception){
                AppLogger.log("Individual:initModelError------------------$e")
            }
        }
    }

    override fun onDestroy(owner: LifecycleOwner) {
        super.onDestroy(owner)
        // Once the scope is cancelled, a later initModel call launches nothing, so the models
        // can't be loaded again.
        coroutineScope.cancel()
    }

    /**
     * 分割语音文件
     * @param samples 语音文件
     * @param chunkSize 分割的每段大小
     * @param invoke 回调
     */
    private fun splitSamples(
        samples: FloatArray,
        chunkSize: Int = 262144, // 一次处理16s左右
        invoke: (FloatArray, Int) -> Unit
    ) {
        // Every chunk is a new array of chunkSize floats, and the last one is zero-padded; for
        // 1000 samples and chunkSize 512, the second chunk holds 488 samples followed by 24 zeros.
        var offset = 0
        while (offset < samples.size) {
            // The flag is checked only before each chunk, and stopping returns normally, so the
            // caller can't tell a stop from the end of the data.
            if (!isWork){
                AppLogger.log("CustomSpeechRecognizeManager2:splitSamples------停止asr任务",true)
                return
            }
            val remaining = samples.size - offset
            val chunk = FloatArray(chunkSize)
            if (remaining >= chunkSize) {
                System.arraycopy(
                    samples,      // 原数组
                    offset,             // 起始位置
                    chunk,   // 目标数组
                    0,              // 目标起始位置
                    chunkSize       // 复制长度
                )
            } else {
                System.arraycopy(
                    samples,      // 原数组
                    offset,             // 起始位置
                    chunk,   // 目标数组
                    0,              // 目标起始位置
                    remaining       // 复制长度
                )
            }
            // The offset passed is the chunk's start index in samples, which the caller uses for
            // progress and for detecting the last chunk.
            invoke(chunk, offset)
            offset += chunkSize
        }
    }

    /**
     * 执行第二阶段识别
     */
    internal fun runSecondPass(samples: FloatArray): OfflineRecognizerResult {
        // Each call uses its own stream, and the result is read before the stream is released.
        val stream: OfflineStream = offlineRecognizer.createStream()
        stream.acceptWaveform(samples, sampleRate = sampleRateInHz)
        offlineRecognizer.decode(stream)
        val results = offlineRecognizer.getResult(stream)
        stream.release()
        return results
    }

    /**
     * 将解析结果转成字幕
     * @param result 解析结果
     * @param beginTime 开始比对的偏移时间
     */
    internal fun generateSubtitles(result: OfflineRecognizerResult, beginTime: Float): List<SentenceEntry> {
        // 断句符号集合（可根据需求扩展）
        val sentenceEnders = setOf('，', '。', '！', '？', '、', ',', '.', '!', '?', '…')
        val subtitles = mutableListOf<SentenceEntry>()

        val tokens = result.tokens
        val timestamps = result.timestamps

        // Timestamps are read by token index, so there must be at least as many timestamps as
        // tokens.
        if (tokens.isEmpty() || timestamps.isEmpty()) return emptyList()

        var buffer = StringBuilder()
        // For example, tokens 你,好,，,再,见 with times 0.1,0.3,0.5,0.7,0.9 and beginTime 2 give the
        // entries ("你好", 2.1, 2.5) and ("再见", 2.7, 2.9).
        var startTime = timestamps.first()

        for (i in tokens.indices) {
            val token = tokens[i]
            val nextTime = timestamps[i]

            // 检查是否为断句符号
            if (token.isNotEmpty() && sentenceEnders.contains(token.last())) {
                // The ender token itself is not appended. Two adjacent enders give an empty text,
                // and tokens after the last ender make one more sentence after the loop.
                val text = buffer.toString()
                subtitles.add(SentenceEntry(text, startTime+beginTime, nextTime+beginTime))
                buffer = StringBuilder()
                // 更新下一个句子的开始时间
                if (i + 1 < timestamps.size) {
                    // When the ender is the last token, the start time is not moved on, but the
                    // buffer is then empty, so no trailing entry is made.
                    startTime = timestamps[i + 1]
                }
            } else {
                buffer.append(token)
            }
        }
        if (buffer.isNotEmpty()) {
            subtitles.add(SentenceEntry(buffer.toString(), startTime+beginTime, timestamps[tokens.lastIndex]+beginTime))
        }

        return subtitles
    }

    /**
     * 开始语音转文字识别
     * @param filePath 语音文件路径
     * @param progress 识别长语音时的进度
     */
    fun beginSpeechToTextWithVad(filePath: String,progress:(Float)->Unit): List<SentenceEntry> {
        try {
            // This sets the flag back to true so that a stop from an earlier run doesn't end this
            // one, and the VAD reset clears segments left over from the previous file.
            changeWorkStatus(true)
            vad.reset()
            val subtitles = mutableListOf<SentenceEntry>()
            val wave = WaveReader.readWave(filePath = filePath)
            val maxValue=wave.samples.size.toFloat()
            this.splitSamples(samples = wave.samples, chunkSize = 512) { it, offset ->
                vad.acceptWaveform(it)
                // The last chunk flushes the VAD, so speech still going on when the file ends is
                // recognized too.
                if (offset + 512 >= wave.samples.size) vad.flush()
                // All segments the VAD has ready are drained after each chunk, so the entries come
                // out in segment order.
                while (!vad.empty()) {
                    val segment = vad.front()
                    val result = runSecondPass(segment.samples)
                    val text = result.text
                    if (text.isNotBlank()) {
                        Timber.d("RecognizeManager:beginSpeechToText:时间${segment.start.toFloat() / wave.sampleRate}-------vad解读内容：$text")
                        // The entries are offset by the segment's start in the file (in samples),
                        // whatever silence followed it before the VAD emitted it.
                        val subtitle= generateSubtitles(result,segment.start.toFloat() / wave.sampleRate)
                        subtitles.addAll(subtitle)
                    }
                    vad.pop()
                }
                // Progress is the chunk's start offset over the total, so it stays below 1 inside
                // the loop; with 32000 samples the last report is 31744/32000 = 0.992.
                val progressValue= offset / maxValue
                progress(progressValue)
            }
            // This is also reported after a stop, since splitSamples returns normally.
            progress(1f)
            return subtitles
        }catch (e:Exception){
            Timber.d("RecognizeManager:beginSpeechToText-------$e")
            return emptyList()
        }
    }

    /**
     * 改变工作状态开关
     */
    fun changeWorkStatus(status: Boolean) {
        isWork = status
    }

    /**
     * 当前工作状态
     */
    val workStatus: Boolean
        get() = isWork
}
