package com.dorrerix.network

/**
 * 数据解析异常
 *
 * @param errorMessage 错误信息
 */
class ParseDataException(errorMessage:String = ""):Exception(errorMessage)
