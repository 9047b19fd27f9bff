/*
 * BASE_HOST picks the dev or release URL from BaseValue.isHostDebug() on first load, and it stays
 * reassignable.
 */
package com.dorrerix.network

import com.dorrerix.base.BaseValue

object NetworkHost {

    const val BASE_HOST_DEV = "https://dev.backend.example"
    const val BASE_HOST_RELEASE = "https://backend.example"

    var BASE_HOST = if (BaseValue.isHostDebug())
        BASE_HOST_DEV else BASE_HOST_RELEASE
}
