package lib.prompter.app.ui.detail

/**
 * 语音匹配的位置：匹配到的行，以及前后几行的稿件范围
 */
data class RecognitionRecord(
    val matchIndex: Int,
    val startIndex: Int,
    val endIndex: Int
)
