/*
 * Collects setup problems on a background thread and posts one message when done; the list it
 * fills is shared with the reading side under this object's lock.
 */
package com.dorrerix.teleprompter.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

/**
 * 识别的集成自检（百度语音 SDK 示例代码）：在后台检查权限与识别参数，
 * 检查完后以 what = 100、obj = 本对象发给 handler，结果由 [obtainMessage] 取出
 */
class AutoCheck(private val context: Context, private val handler: Handler, private val enableOffline: Boolean) {

    /**
     * Grows with each check call and is never cleared, so a second check repeats the problems of
     * the first.
     */
    private val problems = mutableListOf<String>()

    fun check(params: Map<String, Any>) {
        thread {
            val found = mutableListOf<String>()
            listOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.INTERNET).forEach {
                if (ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED) {
                    found += "缺少权限 $it"
                }
            }
            listOf("appid", "key", "secret").forEach {
                if (params[it]?.toString().isNullOrEmpty()) found += "参数 $it 为空"
            }
            if (enableOffline) found += "离线识别未集成"
            // Same lock as the @Synchronized obtainMessage, so text read after message 100 arrives
            // includes this round.
            synchronized(this) { problems += found }
            handler.sendMessage(handler.obtainMessage(100, this))
        }
    }

    /** 检查结果的文字 */
    @Synchronized
    fun obtainMessage(): String =
        if (problems.isEmpty()) "集成自动排查工具： 检测正常" else problems.joinToString("\n")
}
