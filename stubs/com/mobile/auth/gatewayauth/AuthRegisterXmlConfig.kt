// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.AuthRegisterXmlConfig:
// the custom layout for the login page and the delegate told when it is created.
package com.mobile.auth.gatewayauth

import com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate

class AuthRegisterXmlConfig private constructor(
    private val layoutId: Int,
    private val delegate: AbstractPnsViewDelegate?
) {
    class Builder {
        private var layoutId = 0
        private var delegate: AbstractPnsViewDelegate? = null

        fun setLayout(layoutId: Int, delegate: AbstractPnsViewDelegate): Builder {
            this.layoutId = layoutId
            this.delegate = delegate
            return this
        }

        fun build(): AuthRegisterXmlConfig = AuthRegisterXmlConfig(layoutId, delegate)
    }
}
