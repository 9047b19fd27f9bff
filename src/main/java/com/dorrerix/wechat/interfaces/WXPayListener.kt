/*
 * Callback that receives a nullable payment result code and message.
 */
package com.dorrerix.wechat.interfaces

interface WXPayListener {

    fun onSuccess(errCode: Int?, errStr: String?)
}
