/*
 * Shows a login prompt with the user's masked phone number and offers to log in again or to close.
 * The entry source arrives as an enum ordinal in the "from_source" extra and decides the title
 * text, where closing leads and which path is passed on to LoginActivity.
 */
package com.dorrerix.teleprompter.ui.login

import android.content.Intent
import android.os.Bundle
import android.util.AndroidRuntimeException
import com.gyf.immersionbar.ImmersionBar
import com.dorrerix.teleprompter.base.BaseActivity
import com.dorrerix.teleprompter.ui.MainActivity
import com.dorrerix.teleprompter.ui.login.LoginActivity.EntrySource
import com.dorrerix.teleprompter.databinding.ActivityLoginTipsBinding
import shared.modules.teleprompter.user.UserManager
import com.dorrerix.base.utils.setOnClick

class LoginTipsActivity : BaseActivity() {

    private lateinit var binding: ActivityLoginTipsBinding

    private lateinit var fromSource: EntrySource

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ImmersionBar.with(this).init()
        binding = ActivityLoginTipsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing extra defaults to FORM_ENTRANCE's ordinal.
        fromSource = EntrySource.findByOrdinal(
            intent.getIntExtra("from_source", EntrySource.FORM_ENTRANCE.ordinal)
        )
        initViews()
    }

    fun initViews() {
        binding.tvTitle.text = if (fromSource == EntrySource.MULTI_DEVICE) {
            "登录已过期，请重新登录"
        } else {
            "登录提示"
        }
        val phone = UserManager.getPhone()
        // An 11-character number shows its first 3 and last 4, with the middle 4 masked. A number
        // shorter than 7 characters (or none) is shown as it is.
        val length = phone.length
        binding.tvPhone.text = if (length < 7) phone else
            phone.substring(0, 3) + " **** " + phone.substring(length - 4, length)
        binding.ivClose.setOnClick {
            // Closing from the entrance or after a multi-device logout opens MainActivity before
            // finishing; any other source only finishes this screen.
            if (fromSource == EntrySource.FORM_ENTRANCE ||
                fromSource == EntrySource.MULTI_DEVICE
            ) {
                val mainIntent = Intent(this, MainActivity::class.java)
                // If the start throws AndroidRuntimeException, it is retried once with
                // FLAG_ACTIVITY_NEW_TASK added.
                try {
                    startActivity(mainIntent)
                } catch (e: AndroidRuntimeException) {
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(mainIntent)
                }
                finish()
            } else {
                finish()
            }
        }
        binding.tvLogin.setOnClick {
            LoginActivity.start(this, fromSource, isPlaySound = false) {
                putExtra("VIP_PATH", fromSource.toPath())
            }
            // Finished after starting LoginActivity so that this prompt does not stay underneath
            // it.
            finish()
        }
    }
}
