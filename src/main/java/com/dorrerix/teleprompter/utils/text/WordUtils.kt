package com.dorrerix.teleprompter.utils.text

/**
 * 按标点和空白把识别结果分成词句，去掉空的部分；没有文字时为 null
 */
fun String.splitWords(): List<String>? =
    split(Regex("[\\s\\p{P}]+")).filter { it.isNotEmpty() }.takeIf { it.isNotEmpty() }
