/*
 * Lists the three prompting modes in declaration order.
 */
package lib.prompter.app.model.scroll

/**
 * 提词方式：匀速滚动、AI 语音跟随（在线识别）、自由演讲（本地识别）
 */
enum class RecordMode {
    LINEAR,
    AI,
    FREE_AI
}
