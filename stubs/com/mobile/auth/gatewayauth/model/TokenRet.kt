// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.model.TokenRet: the
// result JSON handed to TokenResultListener ({"code": "...", "token": "..."}).
package com.mobile.auth.gatewayauth.model

import org.json.JSONObject

class TokenRet private constructor(val code: String, val token: String) {

    companion object {
        @JvmStatic
        fun fromJson(json: String): TokenRet {
            val jo = JSONObject(json)
            return TokenRet(jo.optString("code"), jo.optString("token"))
        }
    }
}
