// Stand-in for sherpa-ncnn's Kotlin API (com.k2fsa.sherpa.ncnn: streaming speech recognition
// through JNI and ncnn models), which cannot be had here: there is no native engine and no model,
// so the recognizer takes the samples and never recognizes any text. Nothing here throws, so the
// callers run as on a device where the engine hears nothing.
package com.k2fsa.sherpa.ncnn

import android.content.res.AssetManager

class FeatureExtractorConfig(sampleRate: Float, featureDim: Int)

class ModelConfig(type: Int, useGPU: Boolean)

class DecoderConfig(method: String, numActivePaths: Int)

class RecognizerConfig(
    featConfig: FeatureExtractorConfig,
    modelConfig: ModelConfig,
    decoderConfig: DecoderConfig,
    enableEndpoint: Boolean,
    rule1MinTrailingSilence: Float,
    rule2MinTrailingSilence: Float,
    rule3MinUtteranceLength: Float,
)

fun getFeatureExtractorConfig(sampleRate: Float, featureDim: Int): FeatureExtractorConfig =
    FeatureExtractorConfig(sampleRate, featureDim)

/** Without an engine there is no model to load: a plain config, never null. */
fun getModelConfig(type: Int, useGPU: Boolean): ModelConfig? = ModelConfig(type, useGPU)

fun getDecoderConfig(method: String, numActivePaths: Int): DecoderConfig =
    DecoderConfig(method, numActivePaths)

class SherpaNcnn(config: RecognizerConfig, assetManager: AssetManager? = null) {

    /** The samples are taken and dropped: there is no model to decode them. */
    fun acceptSamples(samples: FloatArray) {}

    /** Never ready: nothing is waiting to be decoded. */
    fun isReady(): Boolean = false

    fun decode() {}

    fun isEndpoint(): Boolean = false

    /** The text recognized so far: always empty. */
    fun getText(): String = ""

    fun reset(recreate: Boolean = false) {}
}
