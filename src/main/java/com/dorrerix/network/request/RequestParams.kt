package com.dorrerix.network.request

/**
 * 请求参数
 *
 * @param path 请求路径，相对路径会加上 Network.baseUrl
 * @param params 请求参数
 * @param showError 出错时是否交给统一处理
 * @param isEncrypted 返回数据是否加密（{sign, data}）
 */
class RequestParams(
    val path: String,
    val params: Map<String, Any?> = emptyMap(),
    val showError: Boolean = true,
    val isEncrypted: Boolean = false,
)

/**
 * 请求的选项；requestId 每个请求各不相同，加密返回的数据里要带回同一个 qzRequestId
 */
class RequestConfig(
    val showError: Boolean,
    val isEncrypted: Boolean,
    val requestId: String,
)
