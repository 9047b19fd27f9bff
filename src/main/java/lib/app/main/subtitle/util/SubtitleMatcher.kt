/*
 * Maps recognised speech onto script sentences. timeline gives the sentence shown at each moment,
 * and mergeSubtitles folds the following recognised sentences into one entry that carries the
 * script text.
 */
package lib.app.main.subtitle.util

import com.dorrerix.teleprompter.manager.recognize.individual.SentenceEntry

/**
 * 把识别出的字幕对齐到提词稿：录制时提词板在每段时间显示的稿件句子（[timeline]，毫秒），
 * 落在同一句里的识别句合并成一条，文字用稿件原句。
 */
object SubtitleMatcher {

    class Entry(val startMs: Long, var endMs: Long, val content: String)

    /** 最近一次录制的稿件时间线，由拍摄页记录；为空时字幕保持识别原文 */
    @Volatile
    var timeline: List<Entry> = emptyList()

    /** timeMs 时提词板上的稿件句子 */
    fun findContent(timeMs: Long): String? =
        timeline.firstOrNull { timeMs in it.startMs..it.endMs }?.content

    /**
     * rest 从当前句开始；其后文字也出现在 content 里的句子并入当前句。
     * 返回（额外并入的句数，合并后的字幕）。
     */
    fun mergeSubtitles(content: String, rest: List<SentenceEntry>): Pair<Int, List<SentenceEntry>> {
        if (rest.isEmpty()) return 0 to emptyList()
        val first = rest.first()
        var extra = 0
        var endTime = first.endTime
        for (next in rest.drop(1)) {
            val text = next.text.trim()
            // Merging stops at the first blank sentence or one not in the script; content "hello
            // world" with rest "hello", "world", "bye" gives 1 extra, ending at the end of
            // "world".
            if (text.isEmpty() || !content.contains(text)) break
            endTime = next.endTime
            extra++
        }
        return extra to listOf(SentenceEntry(content, first.startTime, endTime))
    }
}
