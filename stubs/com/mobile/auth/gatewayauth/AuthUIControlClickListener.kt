// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.AuthUIControlClickListener:
// clicks on the login page's controls (never shown by the stand-in helper).
package com.mobile.auth.gatewayauth

import android.content.Context

fun interface AuthUIControlClickListener {
    fun onClick(code: String, context: Context, jsonString: String)
}
