/*
 * Callback that receives a possibly null login code on success.
 */
package com.dorrerix.wechat.interfaces

interface WXLoginListener {

    fun onSuccess(code: String?)
}
