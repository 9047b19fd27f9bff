/*
 * Copies each outgoing request and adds app headers built from BaseValue: the token, a package
 * string, a client id, the language and the time zone. header() replaces any header with the same
 * name, and the original method and body carry over. For example, appName "app", a stored channel
 * of "gp" and version "2.1" give qz-package "app_android:gp:2.1".
 */
package com.dorrerix.network

import com.dorrerix.base.BaseValue
import okhttp3.Interceptor
import okhttp3.Response
import java.io.IOException

/**
 * 为每个请求添加token
 */
class TokenHeadersInterceptor : Interceptor {

    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        val channel = BaseValue.appName
        val deviceId = BaseValue.get(BaseValue.KEY_DEVICE_ID, "")
        val version = BaseValue.get(BaseValue.KEY_VERSION, "")
        val tempChannel = BaseValue.get(BaseValue.KEY_CHANNEL, "android")
        // Add the modified request to the chain and return it
        val requestBuilder = original.newBuilder()
            .header("Content-STATUS", "application/json")
        requestBuilder.header("qz-token", BaseValue.token)
        requestBuilder.header("qz-package", "${channel}_android" + ":" + "${tempChannel}" + ":" + "${version}")
        requestBuilder.header("qz-client", "${deviceId}_${channel}_android")
        requestBuilder.header("qz-lang", BaseValue.get(BaseValue.KEY_LANGUAGE, ""))
        requestBuilder.header("qz-tz", BaseValue.get(BaseValue.KEY_TIME_ZONE, ""))

        val request = requestBuilder.method(original.method(), original.body()).build()
        return chain.proceed(request)
    }

}
