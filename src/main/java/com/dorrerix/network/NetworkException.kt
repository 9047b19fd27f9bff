package com.dorrerix.network

/**
 * 网络异常
 *
 * @param errorMessage 错误消息
 */
class NetworkException(errorMessage:String = ""):Exception(errorMessage)
