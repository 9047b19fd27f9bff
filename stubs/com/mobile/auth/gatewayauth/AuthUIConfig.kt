// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.AuthUIConfig: the login
// page's look. The app's code sets nothing on it beyond creating it.
package com.mobile.auth.gatewayauth

class AuthUIConfig private constructor() {
    class Builder {
        fun create(): AuthUIConfig = AuthUIConfig()
    }
}
