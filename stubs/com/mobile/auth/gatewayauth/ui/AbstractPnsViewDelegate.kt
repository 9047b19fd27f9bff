// Stand-in for the Aliyun one-tap login SDK's com.mobile.auth.gatewayauth.ui.AbstractPnsViewDelegate:
// told when the login page's custom layout is created.
package com.mobile.auth.gatewayauth.ui

import android.view.View

abstract class AbstractPnsViewDelegate {
    abstract fun onViewCreated(view: View)
}
