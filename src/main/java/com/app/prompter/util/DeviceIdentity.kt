package com.app.prompter.util

import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.data.entities.UserEntity
import shared.modules.teleprompter.user.UserManager
import java.io.File

/**
 * Who uses this device, as the analytics and the feedback upload see it.
 */
object DeviceIdentity {

    val userEntity: UserEntity?
        get() = UserManager.currentUser

    fun identity(): String = UserManager.identity

    fun isVip(): Boolean = UserManager.isVip()

    /** The app's log file (filesDir/log/app.log), or "" when nothing has been logged yet. */
    fun getLogPath(): String {
        val file = File(TeleApplication.instance.filesDir, "log/app.log")
        return if (file.exists()) file.absolutePath else ""
    }
}
