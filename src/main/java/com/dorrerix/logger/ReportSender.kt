package com.dorrerix.logger

import android.content.Context
import com.dorrerix.sdk.uploader.uploadFile
import com.dorrerix.base.utils.launchSafe
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import java.io.File

/**
 * Sends the app's log file to the server when the user opens the feedback page.
 */
object ReportSender {

    @OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
    fun upload(context: Context, logPath: String) {
        val file = File(logPath)
        if (!file.exists()) return
        GlobalScope.launchSafe(Dispatchers.IO) {
            val result = uploadFile(file, "teleprompter_log")
            AppLogger.log("ReportSender: log uploaded ${result.fileUrl}")
        }
    }
}
