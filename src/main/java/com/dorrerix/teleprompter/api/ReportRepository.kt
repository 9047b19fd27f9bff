/*
 * Turns a report into a JSON-like map with the shared Moshi adapter and posts it via
 * Network.postOnly.
 */
package com.dorrerix.teleprompter.api

import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.network.Network
import com.dorrerix.teleprompter.data.entities.ReportDetailRequest

/**
 * 识别详情上报
 */
object ReportRepository {

    /** 上报一次语音识别的起止时间、时长与引擎；失败时抛出异常 */
    @Suppress("UNCHECKED_CAST")
    suspend fun reportDetail(request: ReportDetailRequest) {
        // The cast assumes toJsonValue returns a Map for an object.
        val params = MoshiUtils.moshi.adapter(ReportDetailRequest::class.java).toJsonValue(request) as Map<String, Any?>
        Network.postOnly("/user/report/detail", params)
    }
}
