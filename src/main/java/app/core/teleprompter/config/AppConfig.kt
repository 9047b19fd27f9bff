/*
 * Builds the app's H5 page addresses by appending fixed paths to NetworkHost.BASE_HOST, so they
 * follow the current server host, and passes through the debug and test-host flags from BaseValue.
 */
package app.core.teleprompter.config

import com.dorrerix.base.BaseValue
import com.dorrerix.network.NetworkHost

/**
 * 应用配置：H5 页面地址（都在服务器地址下）和调试开关
 */
object AppConfig {

    fun getUserAgreementUrl() = "${NetworkHost.BASE_HOST}/h5/user-agreement"

    fun getPrivacyPolicyUrl() = "${NetworkHost.BASE_HOST}/h5/privacy-policy"

    fun getVipAgreementUrl() = "${NetworkHost.BASE_HOST}/h5/vip-agreement"

    fun getInvoiceUrl() = "${NetworkHost.BASE_HOST}/h5/invoice"

    fun getFeedbackUrl() = "${NetworkHost.BASE_HOST}/h5/feedback"

    /**
     * 遥控页，扫码后在另一台设备上打开
     */
    fun getRemotePageUrl() = "${NetworkHost.BASE_HOST}/h5/remote"

    fun isDebug() = BaseValue.isDebug

    /**
     * True while requests go to the test server.
     */
    fun isTestEnvironment() = BaseValue.isHostDebug()
}
