package com.dorrerix.teleprompter.ui.login

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.dorrerix.teleprompter.data.entities.LoginEntity
import shared.core.app.manager.UserManager
import shared.core.app.repository.LoginRepository
import shared.core.base.TokenStore
import shared.core.base.utils.isPhone
import shared.core.base.utils.launchRequest
import shared.core.captcha.api.repository.CaptchaRepository

class LoginViewModel(app: Application) : AndroidViewModel(app) {

    val appContext: Application = app

    val loginSuccess: MutableLiveData<Boolean> = MutableLiveData()

    val captchaLoading: MutableLiveData<Boolean> = MutableLiveData()

    /**
     * Does nothing when the phone fails isPhone(), so loginSuccess gets no value and observers get
     * no callback.
     */
    fun loginWithPhone(phone: String, captcha: String, passwordLogin: Boolean) {
        val phoneNotNull = if(phone.isPhone()) phone else return
        viewModelScope.launchRequest(
            block = {
                val entity: LoginEntity = if(!passwordLogin){
                    // The captcha argument is sent in both branches; only the mode differs: 1
                    // without passwordLogin, 2 with it.
                    LoginRepository.login(phoneNotNull, captcha, 1)
                }else{
                    LoginRepository.login(phoneNotNull, captcha, 2)
                }
                saveLoginEntity(entity)

                loginSuccess.value = true
            },
            onFailed = {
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
                        // success runs only after verifyCode returns; this inner request sets no
                        // failure handler, so a failed verify never calls it.
                        requestCaptchaInner(phone, it,success)
                        // Cleared right after the verify request starts, not when it finishes.
                        captchaLoading.value = false
                    }
                )
            },
            onFailed = {
                s.a.a.a("doCaptcha failed")
                captchaLoading.value = false
            })
    }

    private fun requestCaptchaInner(phone: String, captcha: String,success:()->Unit){
        viewModelScope.launchRequest(
            block = {
                LoginRepository.verifyCode(phone, captcha)
                success()
            })
    }

    private fun saveLoginEntity(entity: LoginEntity) {
        TokenStore.setToken(entity.token)
        UserManager.saveUser(entity.user)
    }
}
