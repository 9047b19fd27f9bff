/*
 * Matches a recognized word against the unread text. It tries each letter or digit start in a
 * short window, compares target characters in order with the following letters and digits, and
 * keeps the start with the most matches. A result counts when at least half the characters match.
 * lastWord makes a repeat of the same word a no-op until reset.
 */
package lib.prompter.app.util

/**
 * 把识别到的词与稿件剩余文字做模糊匹配，得出读到的位置
 */
class MatchUtil {

    /** 上次匹配到的词，同一结果重复到达时不再前进 */
    private var lastWord: String? = null

    /**
     * @param text 稿件中尚未读到的部分
     * @param offset [text] 在整篇稿件中的起点
     * @return 匹配词之后的位置（整篇稿件中）；未匹配时为 [offset]
     */
    fun match(word: String, text: String, offset: Int): Int {
        val target = word.filter { it.isLetterOrDigit() }
        if (target.isEmpty() || target == lastWord) return offset
        // Only the next stretch of text is searched, so a word does not jump far ahead
        val window = minOf(text.length, target.length * 3 + WINDOW_EXTRA)
        var bestEnd = -1
        var bestScore = 0
        for (start in 0 until window) {
            if (!text[start].isLetterOrDigit()) continue
            var i = start
            var matched = 0
            var end = start
            for (c in target) {
                while (i < text.length && !text[i].isLetterOrDigit()) i++
                if (i >= text.length) break
                if (text[i].equals(c, ignoreCase = true)) {
                    matched++
                    end = i + 1
                }
                i++
            }
            if (matched > bestScore) {
                bestScore = matched
                bestEnd = end
            }
            if (matched == target.length) break
        }
        // For example, "hello" against "  helo world" matches h, e and l from index 2, a score of
        // 3 of 5, so it returns offset + 5.
        if (bestEnd < 0 || bestScore * 2 < target.length) return offset
        lastWord = target
        return offset + bestEnd
    }

    fun reset() {
        lastWord = null
    }

    private companion object {
        const val WINDOW_EXTRA = 20
    }
}
