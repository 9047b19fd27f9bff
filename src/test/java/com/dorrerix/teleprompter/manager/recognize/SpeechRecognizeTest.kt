/*
 * Drives the speech recognizers the way the prompter uses them and checks what reaches a listener
 * and what is reported to BackendServer. Each test logs in as a tourist first, so sessions are
 * reported under a known user id. The online tests feed results into Robolectric's
 * ShadowSpeechRecognizer and advance the main looper. The local tests serve ShadowAudioRecord
 * reads on the recognizer's own thread. The WAV tests write a tone file and poll the transcriber;
 * two of them shadow HearingVad and HearingRecognizer and set spoken.
 */
package com.dorrerix.teleprompter.manager.recognize

import android.Manifest
import android.app.Application
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import org.robolectric.RuntimeEnvironment
import com.dorrerix.base.BaseValue
import com.dorrerix.network.Network
import com.dorrerix.network.NetworkHost
import com.dorrerix.server.BackendServer
import com.dorrerix.teleprompter.HearingRecognizer
import com.dorrerix.teleprompter.HearingVad
import com.dorrerix.teleprompter.manager.recognize.baidu.BaiDuSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager
import com.dorrerix.teleprompter.manager.recognize.individual.CustomSpeechRecognizeManager2
import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry
import com.dorrerix.teleprompter.spoken
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSpeechRecognizer
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

/**
 * The three recognizers as the prompter and the subtitles use them, with the backend stand-in:
 * the online recognizer (Baidu SDK stand-in on Android's SpeechRecognizer), the local streaming
 * recognizer (sherpa-ncnn stand-in on AudioRecord) and WAV transcription (sherpa-onnx stand-in).
 */
@RunWith(RobolectricTestRunner::class)
class SpeechRecognizeTest {

    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The user id behind the setUp() token, used to look up the reported duration.
     */
    private lateinit var userId: String

    /** Records what a recognizer hands to its caller, as BoardFragment and FloatingService get it. */
    private class Listener : RecognizeStateAndResultListener {
        /**
         * Each callback appends one tag, so a test can compare the whole order of events, e.g.
         * start then word:大家好.
         */
        val events = mutableListOf<String>()
        override fun onStopRecord(code: Int) { events += "stop" }
        override fun onTimeoutExit() { events += "timeout" }
        override fun result(word: String) { events += "word:$word" }
        override fun onStartRecord() { events += "start" }
    }

    @Before
    fun setUp() {
        // Points the app's network at the server's address, and the reset empties its logs for
        // this test.
        NetworkHost.BASE_HOST = BackendServer.start()
        BackendServer.reset()
        // Logs in directly through Network. The reply is read as a map that holds the token.
        val login = runBlocking { Network.post<Any>("/login/tourist") } as Map<*, *>
        val token = login["token"] as String
        BaseValue.saveToken(token)
        // The !! fails setUp if the server knows no user for that token.
        userId = BackendServer.userIdOf(token)!!
    }

    @Test
    fun onlineRecognizerHandsWordsToTheCurrentListenerAndReportsTheDuration() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val board = Listener()
        val floating = Listener()

        // runBlocking is needed because both calls suspend; the start also fetches GET
        // /config/voice, which the next line checks.
        runBlocking {
            assertTrue(BaiDuSpeechRecognizeManager.checkPermission())
            BaiDuSpeechRecognizeManager.startAudioRecognize(board)
        }
        assertTrue("GET /config/voice" in BackendServer.requests())
        // idle() runs what the start posted to the main looper, so the system recognizer exists
        // before it is fetched.
        idle()
        val system = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        system.triggerOnReadyForSpeech(Bundle())
        // The partial text 大家好，今天 reaches the listener only as word:大家好, without the part after
        // the comma.
        system.triggerOnPartialResults(results("大家好，今天"))
        assertEquals(listOf("start", "word:大家好"), board.events)

        // 3 s of speaking, then the user stops: the session's time is reported
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        BaiDuSpeechRecognizeManager.cancelAudioRecognize()
        assertEquals("stop", board.events.last())
        // The report arrives later, so it is polled for.
        waitFor { BackendServer.reportDetails().isNotEmpty() }
        assertEquals(3000L, BackendServer.reportedDuration(userId))
        // Exactly one report, tagged with model baidu and with os as android plus the release,
        // e.g. android13.
        assertEquals("baidu", BackendServer.reportDetails().single()["model"])
        assertEquals("android" + Build.VERSION.RELEASE, BackendServer.reportDetails().single()["os"])

        // a later session (the floating window) gets its own words, not the first listener
        runBlocking { BaiDuSpeechRecognizeManager.startAudioRecognize(floating, true) }
        idle()
        // Final results on the newest system recognizer go to floating; board must not see them.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results("下一句"))
        assertEquals("word:下一句", floating.events.last())
        assertFalse(board.events.any { it == "word:下一句" })
        BaiDuSpeechRecognizeManager.cancelAudioRecognize()
    }

    @Test
    fun withoutTheMicrophonePermissionNothingStarts() {
        // The recognizer shadow is reset so that one left from an earlier test cannot satisfy the
        // null check below.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        Robolectric.buildActivity(FragmentActivity::class.java).setup()
        ShadowSpeechRecognizer.reset()
        var started = false
        // as BoardFragment: ask, and start only when granted
        GlobalScope.launch(Dispatchers.Main) {
            if (!BaiDuSpeechRecognizeManager.checkPermission()) return@launch
            started = true
            BaiDuSpeechRecognizeManager.startAudioRecognize(Listener())
        }
        idle()
        // the reason dialog: the user declines
        click(ShadowDialog.getLatestDialog().window!!.decorView, "取消")
        idle()
        // Declining leaves started false, creates no system recognizer and fetches no voice
        // config.
        assertFalse(started)
        assertNull(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
        assertFalse("GET /config/voice" in BackendServer.requests())
    }

    @Test
    fun localRecognizerReadsTheMicrophoneUntilStopped() {
        val reads = AtomicInteger()
        // Each read counts itself, takes 5 ms and reports a full buffer. The loop therefore keeps
        // reading until it is stopped.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int,
                                          isBlocking: Boolean): Int {
                reads.incrementAndGet()
                Thread.sleep(5)
                return sizeInShorts
            }
        })
        val listener = Listener()
        CustomSpeechRecognizeManager.startRecognize(listener)
        // More than three reads shows the loop is running.
        waitFor { reads.get() > 3 }
        CustomSpeechRecognizeManager.stopRecognize(true)
        // Gives the loop 100 ms to notice the stop, then the count must stay still for another 100
        // ms.
        Thread.sleep(100)
        val after = reads.get()
        Thread.sleep(100)
        assertEquals(after, reads.get())
        // the engine heard no words; the session is reported
        assertEquals(listOf("start"), listener.events)
        waitFor { BackendServer.reportDetails().isNotEmpty() }
        // The local session is reported with model sherpa.
        assertEquals("sherpa", BackendServer.reportDetails().single()["model"])
    }

    @Test
    fun transcribingAWavFileGivesNoSentencesWithoutAnEngine() {
        // as TeleApplication.initAccountSdks() does once the privacy terms are agreed
        CustomSpeechRecognizeManager2.initModel()
        // Two seconds of tone: 16000 × 2 = 32000 samples.
        val wav = File(app.cacheDir, "voice.wav").also { writeWav(it, 16000, 16000 * 2) }
        val progress = mutableListOf<Float>()
        var sentences: List<SentenceEntry> = emptyList()
        // The model may still be loading, so the whole transcription is retried until a run ends
        // with progress 1.
        waitFor {
            progress.clear()
            sentences = CustomSpeechRecognizeManager2.beginSpeechToTextWithVad(wav.path) { progress += it }
            progress.lastOrNull() == 1f
        }
        assertTrue(sentences.isEmpty())
        // 2 × 16000 / 512 + 2 = 64 progress calls. That is 62 steps of 512 samples, since integer
        // division drops the half step, plus 2.
        assertEquals(2 * 16000 / 512 + 2, progress.size)
    }

    @Test
    fun restartingWaitsForTheOldRecordingLoop() {
        // Collects every thread that reads while a session runs.
        val readers = java.util.concurrent.ConcurrentHashMap.newKeySet<Thread>()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(audioData: ShortArray, offsetInShorts: Int, sizeInShorts: Int,
                                          isBlocking: Boolean): Int {
                readers += Thread.currentThread()
                // 300 ms per read keeps the old loop inside a read when stop is called.
                Thread.sleep(300)
                return sizeInShorts
            }
        })
        CustomSpeechRecognizeManager.startRecognize(Listener())
        waitFor { readers.isNotEmpty() }
        CustomSpeechRecognizeManager.stopRecognize(false)
        // Cleared after the stop, so only reads made from now on count.
        readers.clear()
        CustomSpeechRecognizeManager.startRecognize(Listener())
        Thread.sleep(1000)
        CustomSpeechRecognizeManager.stopRecognize(false)
        // After a second of the new session, only one thread has read. The old loop did not read
        // again alongside the new one.
        assertEquals(1, readers.size)
    }

    @Test
    fun textAfterTheLastPunctuationMarkIsASentenceToo() {
        // Three tokens at 0, 0.5 and 1 s with no punctuation. With offset 2, the one sentence must
        // run from 2 (2 + 0) to 3 (2 + 1).
        val result = OfflineRecognizerResult("大家好", arrayOf("大", "家", "好"), floatArrayOf(0f, 0.5f, 1f))
        assertEquals(listOf(SentenceEntry("大家好", 2f, 3f)), CustomSpeechRecognizeManager2.generateSubtitles(result, 2f))
    }

    @Test
    @Config(shadows = [HearingVad::class, HearingRecognizer::class], instrumentedPackages = ["com.k2fsa.sherpa.onnx"])
    fun aSentenceSaidAtTheStartOfAWavFileStartsAtZero() {
        // With the VAD and recognizer shadowed and spoken set, a 3 s file must give one sentence
        // that starts at 0 and ends at 1.5.
        spoken = "大家好"
        assertEquals(listOf(SentenceEntry("大家好", 0f, 1.5f)), transcribe(16000 * 3))
    }

    @Test
    @Config(shadows = [HearingVad::class, HearingRecognizer::class], instrumentedPackages = ["com.k2fsa.sherpa.onnx"])
    fun speechStillGoingOnWhenTheWavFileEndsIsTranscribed() {
        spoken = "大家好"
        // Only one second of samples: the speech is still going on when the file ends, yet it must
        // come out as a sentence.
        assertEquals(listOf("大家好"), transcribe(16000).map { it.text })
    }

    /** Transcribes a WAV of [samples] at 16 kHz, once the model is loaded. */
    private fun transcribe(samples: Int): List<SentenceEntry> {
        // Loads the model each time; the poll below retries until a run reports progress 1.
        CustomSpeechRecognizeManager2.initModel()
        val wav = File(app.cacheDir, "voice.wav").also { writeWav(it, 16000, samples) }
        var done = false
        var sentences: List<SentenceEntry> = emptyList()
        waitFor {
            // done becomes true only when a progress call carries exactly 1f.
            sentences = CustomSpeechRecognizeManager2.beginSpeechToTextWithVad(wav.path) { done = it == 1f }
            done
        }
        return sentences
    }

    private fun results(text: String) = Bundle().apply {
        putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text))
    }

    /**
     * Runs everything due on the main looper without moving its clock.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Makes up to 100 tries 50 ms apart, about 5 s, idling the main looper between them so posted
     * work runs. A final check fails with timed out.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) {
            if (condition()) return
            Thread.sleep(50)
            idle()
        }
        assertTrue("timed out", condition())
    }

    /**
     * Walks the view tree depth first and clicks every TextView with exactly that text, not only
     * the first.
     */
    private fun click(view: View, text: String) {
        if (view is TextView && view.text.toString() == text) {
            view.performClick()
        } else if (view is ViewGroup) {
            for (i in 0 until view.childCount) click(view.getChildAt(i), text)
        }
    }

    /** A 16-bit mono PCM WAV of a 440 Hz tone. */
    private fun writeWav(file: File, rate: Int, samples: Int) {
        // 44 header bytes plus 2 per sample, little-endian as WAV needs; 16000 × 3 samples make
        // 96044 bytes.
        val data = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN)
        // The RIFF size counts everything after its first 8 bytes: 36 more header bytes plus the
        // data.
        data.put("RIFF".toByteArray()).putInt(36 + samples * 2).put("WAVE".toByteArray())
        // The fmt chunk gives size 16, format 1 (PCM), 1 channel, the rate, a byte rate of rate ×
        // 2 and a block align of 2 for one 16-bit sample.
        data.put("fmt ".toByteArray()).putInt(16).putShort(1).putShort(1).putInt(rate).putInt(rate * 2)
            .putShort(2).putShort(16)
        // Length of the data chunk in bytes.
        data.put("data".toByteArray()).putInt(samples * 2)
        // An amplitude of 8000 stays well inside the 16-bit range of ±32767.
        for (i in 0 until samples) data.putShort((8000 * sin(2 * Math.PI * 440 * i / rate)).toInt().toShort())
        file.writeBytes(data.array())
    }
}
