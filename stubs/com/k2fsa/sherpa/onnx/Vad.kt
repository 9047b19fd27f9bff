// Stand-in for sherpa-onnx's voice activity detector (com.k2fsa.sherpa.onnx.Vad, a JNI + silero
// model), which cannot be had here: without a model it finds no speech, so its queue of speech
// segments stays empty.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class VadModelConfig(type: Int)

/** Without an engine there is no model to load: a plain config, never null. */
fun getVadModelConfig(type: Int): VadModelConfig? = VadModelConfig(type)

/** [start]: the segment's first sample in all the audio given since the last reset. */
class SpeechSegment(val start: Int, val samples: FloatArray)

class Vad(assetManager: AssetManager? = null, config: VadModelConfig) {

    /** The samples are taken and dropped: no model hears speech in them. */
    fun acceptWaveform(samples: FloatArray) {}

    /** True while no speech segment is queued: always. */
    fun empty(): Boolean = true

    fun front(): SpeechSegment = throw NoSuchElementException("Vad: no speech segment")

    fun pop() {}

    /** Ends speech still going on at the end of the audio: none here, as none is heard. */
    fun flush() {}

    fun reset() {}
}
