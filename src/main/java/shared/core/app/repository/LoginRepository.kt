package shared.core.app.repository

import com.dorrerix.network.Network
import com.dorrerix.teleprompter.data.entities.LoginEntity

/**
 * 手机号登录：短信验证码、密码、一键登录与微信登录
 */
object LoginRepository {

    /**
     * @param type 1 短信验证码，2 密码
     */
    suspend fun login(phone: String, captcha: String, type: Int): LoginEntity =
        Network.post("/login/phone", mapOf("phone" to phone, "captcha" to captcha, "type" to type))

    /**
     * Sends the SMS code to the phone; the server checks the captcha ticket first.
     */
    suspend fun verifyCode(phone: String, captcha: String) {
        Network.postOnly("/login/sms/code", mapOf("phone" to phone, "ticket" to captcha))
    }

    /**
     * 本机号码一键登录，token 来自运营商认证 SDK
     */
    suspend fun oneKeyLogin(token: String): LoginEntity =
        Network.post("/login/onekey", mapOf("token" to token))

    /**
     * 微信登录，code 来自微信授权
     */
    suspend fun wechatLogin(code: String): LoginEntity =
        Network.post("/login/wx", mapOf("code" to code))
}
