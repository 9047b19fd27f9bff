/*
 * Drives phone, one-key and WeChat sign-in for the login screen and reports results through
 * LiveData that the UI observes. Every successful login stores the token and user through
 * saveLoginEntity before setting loginSuccess to true. Every failed login puts the error message
 * in loginError and sets loginSuccess to false. The captcha flow sets captchaLoading around a
 * chain that sends a code and then verifies it.
 */
package com.dorrerix.teleprompter.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorrerix.teleprompter.data.entities.LoginEntity
import shared.modules.teleprompter.user.UserManager
import shared.core.app.repository.LoginRepository
import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.isPhone
import com.dorrerix.base.utils.launchRequest
import shared.core.captcha.api.repository.CaptchaRepository
import timber.log.Timber

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Kept so requestCaptcha can pass an application context to CaptchaRepository.sendCode.
     */
    val appContext: Application = app

    val loginSuccess: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * True while a captcha request is pending; requestCaptcha sets it first and clears it in the
     * send callback or on failure.
     */
    val captchaLoading: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * The message of a failed login, e.g. the server's "验证码错误".
     */
    val loginError: MutableLiveData<String> = MutableLiveData()

    fun loginWithPhone(phone: String, captcha: String, passwordLogin: Boolean) {
        // An invalid number returns without touching any LiveData, so observers get neither
        // loginSuccess nor loginError for it.
        if (!phone.isPhone()) return
        viewModelScope.launchRequest(
            block = {
                val entity: LoginEntity = if(!passwordLogin){
                    // Mode 1 is used when passwordLogin is false and mode 2 when it is true; the
                    // captcha argument carries the credential in both cases.
                    LoginRepository.login(phone, captcha, 1)
                }else{
                    LoginRepository.login(phone, captcha, 2)
                }
                saveLoginEntity(entity)

                loginSuccess.value = true
            },
            onFailed = {
                loginError.value = it.message
                loginSuccess.value = false
            })

    }

    fun requestCaptcha(phone: String, success:()->Unit){
        captchaLoading.value = true
        viewModelScope.launchRequest(
            block = {
                CaptchaRepository.sendCode(
                    appContext,
                    "sms_code",
                    phone,
                    {
                        // The code given to the callback is verified at once, and success runs
                        // only after verifyCode returns; captchaLoading clears once verification
                        // is launched, not when it finishes.
                        verifyCaptcha(phone, it,success)
                        captchaLoading.value = false
                    }
                )
            },
            onFailed = {
                Timber.d("doCaptcha failed")
                captchaLoading.value = false
            })
    }

    /**
     * 本机号码一键登录，token 来自运营商认证 SDK
     */
    fun loginWithOneKey(token: String) = loginWith { LoginRepository.oneKeyLogin(token) }

    /**
     * 微信登录，code 来自微信授权
     */
    fun loginWithWechat(code: String) = loginWith { LoginRepository.wechatLogin(code) }

    /**
     * Shared by the one-key and WeChat logins, so their failures reach loginError and loginSuccess
     * the same way as the phone path.
     */
    private fun loginWith(request: suspend () -> LoginEntity) {
        viewModelScope.launchRequest(
            block = {
                saveLoginEntity(request())
                loginSuccess.value = true
            },
            onFailed = {
                loginError.value = it.message
                loginSuccess.value = false
            })
    }

    private fun verifyCaptcha(phone: String, captcha: String,success:()->Unit){
        viewModelScope.launchRequest(
            block = {
                LoginRepository.verifyCode(phone, captcha)
                success()
            })
    }

    /**
     * Runs before loginSuccess is set, so observers reacting to it can already read the stored
     * token and user.
     */
    private fun saveLoginEntity(entity: LoginEntity) {
        BaseValue.saveToken(entity.token)
        UserManager.saveUser(entity.user)
    }
}
