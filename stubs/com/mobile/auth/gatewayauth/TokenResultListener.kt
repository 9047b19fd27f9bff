// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.TokenResultListener:
// each callback gets a TokenRet JSON string.
package com.mobile.auth.gatewayauth

interface TokenResultListener {
    fun onTokenSuccess(ret: String)

    fun onTokenFailed(ret: String)
}
