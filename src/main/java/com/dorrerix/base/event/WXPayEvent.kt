/*
 * Wraps a payment result; it counts as success only when errCode is exactly 0.
 */
package com.dorrerix.base.event

class WXPayEvent(val errCode: Int?, val errStr: String?){

    val isSuccess
        get() = errCode != null && errCode == 0
}
