/*
 * Shows the signed-in user's account screen with a masked phone number and three actions: log out,
 * switch to another phone through the login screen, and cancel the account. onCreate first
 * requires a current user with a non-empty mobile number; otherwise it shows a toast and closes.
 * Log out and account cancellation both end by clearing the user and device state in UserManager
 * and finishing. Cancellation goes through AccountFlow.runWithConfirm, whose entity supplies the
 * title and button texts shown in ConfirmDialog.
 */
package com.dorrerix.teleprompter.ui.usercenter

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.ui.dialog.ConfirmDialog
import com.dorrerix.teleprompter.ui.login.LoginActivity
import com.dorrerix.base.utils.ViewClickUtils
import com.dorrerix.base.utils.launch
import com.dorrerix.base.utils.showToast
import shared.modules.sdk.account.flow.AccountFlow
import shared.modules.teleprompter.api.AccountRepository
import com.dorrerix.teleprompter.databinding.AccountSettingBinding
import shared.modules.teleprompter.user.UserManager

class AccountSettingActivity : BaseActivity() {

    lateinit var binding: AccountSettingBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = AccountSettingBinding.inflate(layoutInflater)
        setContentView(binding.root)
        ImmersionBar.with(this).apply {
            titleBar(binding.titleLayout)
            init()
        }

        val phone = UserManager.currentUser?.mobile
        // Returning here skips the title and button setup, so a screen without a phone number
        // closes with no handlers attached.
        if (phone.isNullOrEmpty()) {
            showToast(this, "用户未登录")
            finish()
            return
        }

        binding.titleLayout.setTitleAndClicks("账号操作", leftClick = { finish() })
        // Mask the middle digits of the phone number; a number shorter than 7 is shown as it is
        binding.phoneItem.settingHint.text =
            if (phone.length < 7) phone else phone.replaceRange(3, 7, "****")

        ViewClickUtils.setOnClick(binding.btnLogout) {
            // Order of steps: log out on the server, clear the local user and device state, then
            // close the screen.
            lifecycleScope.launch {
                AccountRepository.logout()
                UserManager.clearUser()
                UserManager.resetDevice()
                finish()
            }
        }

        ViewClickUtils.setOnClick(binding.btnSwitchPhone) {
            LoginActivity.start(this)
        }

        ViewClickUtils.setOnClick(binding.btnUnsubscribe) {
            // Errors that reach onError show a network-error toast.
            lifecycleScope.launch(
                onError = { showToast(this, "网络异常，请稍后再试") }
            ) {
                // Reads the user again at click time instead of reusing the value from onCreate;
                // if no number is found, the click does nothing.
                val userPhone = UserManager.currentUser?.mobile
                if (userPhone.isNullOrEmpty()) return@launch
                AccountFlow.runWithConfirm(
                    targetActivity = this@AccountSettingActivity,
                    confirmDialog = { _, entity, onConfirm ->
                        val dialog = ConfirmDialog.create(
                            warningStr = entity.content,
                            cancelText = entity.leftButtonText,
                            confirmText = entity.rightButtonText,
                            title = entity.title
                        )
                        dialog.showConfirm(supportFragmentManager) {
                            // onConfirm runs in this activity's lifecycleScope, so it is cancelled
                            // if the activity is destroyed.
                            this@AccountSettingActivity.lifecycleScope.launch {
                                onConfirm()
                            }
                        }
                    },
                    onSuccess = {
                        UserManager.clearUser()
                        UserManager.resetDevice()
                        finish()
                    }
                )
            }
        }
    }
}
