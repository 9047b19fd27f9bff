/*
 * Reads a run of ASCII letters and digits from a position: "ab12 cd" from 0 gives "ab12", and a
 * non-matching start gives an empty string.
 */
package common.core.feature.util.text

/**
 * 是否为数字或英文字母：这类字符连成一段（数字、英文单词）作为一个整体输出
 */
fun Char.isBlockChar(): Boolean = this in '0'..'9' || this in 'a'..'z' || this in 'A'..'Z'

/**
 * 从 [index] 起连续的数字/英文字母一段
 */
fun String.getFirstNumberEnglishTextBlock(index: Int): String {
    var end = index
    while (end < length && this[end].isBlockChar()) end++
    return substring(index, end)
}
