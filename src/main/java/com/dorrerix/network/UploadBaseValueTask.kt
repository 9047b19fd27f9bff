/*
 * Coroutine block that posts device and app details, taken from BaseValue and Build, to the client
 * endpoint.
 */
package com.dorrerix.network

import android.os.Build

import com.dorrerix.base.BaseValue

import kotlinx.coroutines.CoroutineScope

internal class UploadBaseValueTask : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        val id = BaseValue.deviceId
        val pkg = BaseValue.appName + "_android"
        val url = "${Network.baseUrl}/base/client"
        val map: MutableMap<String, Any?> = mutableMapOf()
        map["deviceId"] = id
        // 由 deviceId 和 appPackage 组成
        map["clientId"] = id + "_" + pkg
        map["appPackage"] = pkg
        map["ver"] = BaseValue.version
        map["channel"] = BaseValue.channel
        map["os"] = "android"
        map["dm"] = Build.MODEL
        map["deviceName"] = Build.BRAND
        Network.postOnly(url, map)
    }
}
