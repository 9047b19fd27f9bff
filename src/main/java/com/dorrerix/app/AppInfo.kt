package com.dorrerix.app

import com.dorrerix.base.BaseValue

/**
 * The app's identity for web pages' cookies: the same values the request headers carry
 * (see TokenHeadersInterceptor).
 */
object AppInfo {
    fun token(): String = BaseValue.token
    fun version(): String = BaseValue.version
    fun build(): String = BaseValue.channel
    fun client(): String = BaseValue.deviceId
    fun packageName(): String = BaseValue.appName
}
