// Stand-in for sherpa-onnx's com.k2fsa.sherpa.onnx.WaveReader (the JNI wave reader): reads a
// RIFF/WAVE file of 16-bit PCM in plain Kotlin, into float samples in [-1, 1) (channels averaged
// to one) and the file's sample rate.
package com.k2fsa.sherpa.onnx

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

class WaveData(val samples: FloatArray, val sampleRate: Int)

object WaveReader {

    /** Throws IllegalArgumentException for a file that is not 16-bit PCM WAVE. */
    @JvmStatic
    fun readWave(filePath: String): WaveData {
        val buf = ByteBuffer.wrap(File(filePath).readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        require(buf.remaining() >= 12 && tag(buf, 0) == "RIFF" && tag(buf, 8) == "WAVE") {
            "not a WAVE file: $filePath"
        }
        var channels = 0
        var sampleRate = 0
        var bits = 0
        var pos = 12
        while (pos + 8 <= buf.limit()) {
            val id = tag(buf, pos)
            val size = buf.getInt(pos + 4)
            val body = pos + 8
            if (id == "fmt ") {
                require(buf.getShort(body).toInt() == 1) { "not PCM: $filePath" }
                channels = buf.getShort(body + 2).toInt()
                sampleRate = buf.getInt(body + 4)
                bits = buf.getShort(body + 14).toInt()
            } else if (id == "data") {
                require(channels > 0 && bits == 16) { "not 16-bit PCM: $filePath" }
                val end = minOf(buf.limit(), body + size.coerceAtLeast(0))
                val frames = (end - body) / (2 * channels)
                val samples = FloatArray(frames)
                for (i in 0 until frames) {
                    var sum = 0
                    for (c in 0 until channels) {
                        sum += buf.getShort(body + (i * channels + c) * 2)
                    }
                    samples[i] = sum.toFloat() / channels / 32768f
                }
                return WaveData(samples, sampleRate)
            }
            pos = body + size + (size and 1)
        }
        throw IllegalArgumentException("no data chunk: $filePath")
    }

    private fun tag(buf: ByteBuffer, at: Int): String =
        String(ByteArray(4) { buf.get(at + it) }, Charsets.US_ASCII)
}
