package com.dorrerix.base

import java.util.TimeZone

/**
 * The device's time zone id, such as "Asia/Shanghai".
 */
fun getTimeZone(): String = TimeZone.getDefault().id
