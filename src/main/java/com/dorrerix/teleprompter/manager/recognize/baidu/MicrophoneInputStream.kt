/*
 * Gives the Baidu SDK microphone audio as an InputStream. One lazily created instance wraps an
 * AudioRecord at 16 kHz, mono, 16-bit. Recording starts on the first read and stops on close.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import android.annotation.SuppressLint
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import java.io.InputStream

/**
 * 自定义音频输入（百度语音 SDK 示例代码）：识别参数 infile 写作 "#类名.getInstance()" 时，
 * SDK 从这里读取 16k 单声道 PCM
 */
object MicrophoneInputStream {

    class MyMicrophoneInputStream private constructor() : InputStream() {

        /**
         * The buffer is 16 times the minimum size. The record-audio permission has to be granted
         * before getInstance first builds this.
         */
        @SuppressLint("MissingPermission")
        private val audioRecord = AudioRecord(
            MediaRecorder.AudioSource.MIC,
            16000,
            AudioFormat.CHANNEL_IN_MONO,
            AudioFormat.ENCODING_PCM_16BIT,
            AudioRecord.getMinBufferSize(16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT) * 16
        )
        private var isStarted = false

        override fun read(): Int = throw UnsupportedOperationException()

        override fun read(b: ByteArray, off: Int, len: Int): Int {
            if (!isStarted) {
                audioRecord.startRecording()
                isStarted = true
            }
            // Returns the byte count from AudioRecord, or its negative error code.
            return audioRecord.read(b, off, len)
        }

        override fun close() {
            audioRecord.stop()
            // The flag is cleared so a later read starts recording again on the same AudioRecord,
            // which is not released.
            isStarted = false
        }

        companion object {
            @Volatile
            private var instance: MyMicrophoneInputStream? = null

            @JvmStatic
            fun getInstance(): MyMicrophoneInputStream =
                instance ?: synchronized(this) { instance ?: MyMicrophoneInputStream().also { instance = it } }
        }
    }
}
