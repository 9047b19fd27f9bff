// Stand-in for the Aliyun one-tap phone login SDK's com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
// (distributed only as Aliyun AARs). There is no carrier gateway here, so it answers like a phone
// without a SIM card: the environment check and every token request fail with code 600007,
// delivered on the main thread to the current TokenResultListener. No login page is ever shown.
package com.mobile.auth.gatewayauth

import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

class PhoneNumberAuthHelper private constructor(private var listener: TokenResultListener?) {

    private val reporter = PnsReporter()

    fun userControlAuthPageCancel() {}

    // The login page is never shown, so its layout, look and click listener go unused.
    fun removeAuthRegisterXmlConfig() {}

    fun addAuthRegisterXmlConfig(config: AuthRegisterXmlConfig) {}

    fun setAuthUIConfig(config: AuthUIConfig) {}

    fun setUIClickListener(listener: AuthUIControlClickListener) {}

    fun getReporter(): PnsReporter = reporter

    fun setAuthSDKInfo(info: String) {}

    /** The environment check fails: no SIM card (600007). */
    fun checkEnvAvailable(type: Int) {
        reportNoSim()
    }

    fun setAuthPageUseDayLight(useDayLight: Boolean) {}

    fun setAuthListener(listener: TokenResultListener?) {
        this.listener = listener
    }

    /** No token can be had: fails with no SIM card (600007) instead of opening the login page. */
    fun getLoginToken(context: Context, timeout: Int) {
        reportNoSim()
    }

    fun hideLoginLoading() {}

    fun quitLoginPage() {}

    fun clearPreInfo() {}

    private fun reportNoSim() {
        val json = JSONObject()
            .put("code", CODE_NO_SIM)
            .put("msg", "one-tap login unavailable: no SIM card")
            .toString()
        Handler(Looper.getMainLooper()).post { listener?.onTokenFailed(json) }
    }

    companion object {
        private const val CODE_NO_SIM = "600007"

        @JvmStatic
        fun getInstance(context: Context, listener: TokenResultListener?): PhoneNumberAuthHelper =
            PhoneNumberAuthHelper(listener)
    }
}
