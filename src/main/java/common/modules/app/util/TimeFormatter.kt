package common.modules.app.util

import java.util.Locale

/**
 * Durations as the players and the recorder show them: mm:ss, or h:mm:ss from one hour on.
 */
object TimeFormatter {

    fun format(ms: Long): String = formatSeconds(ms / 1000)

    fun formatTime(ms: Int): String = format(ms.toLong())

    fun formatDuration(seconds: Int): String = formatSeconds(seconds.toLong())

    private fun formatSeconds(totalSeconds: Long): String {
        val seconds = totalSeconds.coerceAtLeast(0)
        val h = seconds / 3600
        val m = seconds % 3600 / 60
        val s = seconds % 60
        return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s)
        else String.format(Locale.US, "%02d:%02d", m, s)
    }
}
