// Stand-in for the Aliyun one-tap login SDK's reporter (PhoneNumberAuthHelper.getReporter()):
// only the switch for the SDK's own log, which the stand-in does not write.
package com.mobile.auth.gatewayauth

class PnsReporter internal constructor() {
    fun setLoggerEnable(enable: Boolean) {}
}
