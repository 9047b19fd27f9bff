package com.dorrerix.logger

import com.dorrerix.base.BaseValue
import com.dorrerix.teleprompter.base.TeleApplication
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The app's log: every line goes to logcat through Timber; lines logged with toFile also go to
 * filesDir/log/app.log, which the feedback page uploads (DeviceIdentity.getLogPath()).
 */
object AppLogger {

    private val timeFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault())

    fun log(msg: String, toFile: Boolean = false) {
        Timber.d(msg)
        if (toFile) writeFile("D", msg)
    }

    fun writeLog(msg: String, toFile: Boolean = false) = log(msg, toFile)

    fun debug(msg: String) = log(msg)

    fun info(msg: String, toFile: Boolean = false) {
        Timber.i(msg)
        if (toFile) writeFile("I", msg)
    }

    /** Errors always go to the file too. */
    fun error(msg: String) {
        Timber.e(msg)
        writeFile("E", msg)
    }

    /** Reports a caught failure: logcat and the log file. */
    fun report(t: Throwable) {
        Timber.e(t)
        writeFile("E", t.stackTraceToString())
    }

    /** Whether SDKs should log too: only in debug builds. */
    fun isEnabled(): Boolean = BaseValue.isDebug

    @Synchronized
    private fun writeFile(level: String, msg: String) {
        try {
            val file = File(TeleApplication.instance.filesDir, "log/app.log")
            file.parentFile?.mkdirs()
            file.appendText("${timeFormat.format(Date())} $level $msg\n")
        } catch (e: Exception) {
            Timber.w(e, "log file not written")
        }
    }
}

fun debugLog(msg: String) = AppLogger.debug(msg)
