package com.dorrerix.teleprompter.event

import androidx.annotation.Keep

/**
 * 登录成功通知
 */
@Keep
data class LoginSucceedEvent(
    val succeed: Boolean
)
