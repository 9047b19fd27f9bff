package com.dorrerix.teleprompter.constant.type

/**
 * 语音识别引擎，value 为上报详情里的 model
 */
enum class RecognizeType(val value: String) {
    Baidu("baidu"), //百度在线识别
    Sherpa("sherpa") //本地识别（sherpa-ncnn）
}
