// Stand-in for sherpa-onnx's Kotlin API for offline (non-streaming) recognition
// (com.k2fsa.sherpa.onnx; JNI + onnx models from GitHub releases), which cannot be had here:
// there is no native engine and no model, so a decoded stream always gives an empty result (no
// text, no tokens). Nothing here throws.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

class FeatureConfig(sampleRate: Int, featureDim: Int)

class OfflineModelConfig(type: Int)

class OfflineRecognizerConfig(featConfig: FeatureConfig, modelConfig: OfflineModelConfig)

fun getFeatureConfig(sampleRate: Int, featureDim: Int): FeatureConfig = FeatureConfig(sampleRate, featureDim)

/** Without an engine there is no model to load: a plain config, never null. */
fun getOfflineModelConfig(type: Int): OfflineModelConfig? = OfflineModelConfig(type)

class OfflineRecognizerResult(val text: String, val tokens: Array<String>, val timestamps: FloatArray)

/** One utterance's samples: taken and dropped, as there is no model to decode them. */
class OfflineStream internal constructor() {
    fun acceptWaveform(samples: FloatArray, sampleRate: Int) {}

    fun release() {}
}

class OfflineRecognizer(assetManager: AssetManager? = null, config: OfflineRecognizerConfig) {

    fun createStream(): OfflineStream = OfflineStream()

    /** No model: there is nothing to decode. */
    fun decode(stream: OfflineStream) {}

    /** Always empty: no text, no tokens, no timestamps. */
    fun getResult(stream: OfflineStream): OfflineRecognizerResult =
        OfflineRecognizerResult("", emptyArray(), FloatArray(0))
}
