/*
 * Shows a centred, full-width consent dialog whose title and two clauses are built from appName,
 * with two tappable agreement links and agree/disagree buttons. The caller sets appName and the
 * four callbacks before the dialog is first shown, because onCreate reads appName once when it
 * builds the text. Tapping agree stores a flag through BaseValue under one key, which isAgreed
 * reads back later; tapping disagree stores nothing.
 */
package com.dorrerix.base.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.widget.TextView
import com.dorrerix.base.BaseColor
import com.dorrerix.base.BaseValue
import com.dorrerix.base.R

class PrivacyAgreementDialog(context: Context) : Dialog(context, R.style.dialog_style) {

    /**
     * Left empty, the title and both clauses show with no name inserted.
     */
    var appName = ""
    var clickUserAgreement: () -> Unit = {
        //点击用户协议
    }
    var clickPrivacyAgreement: () -> Unit = {
        //点击隐私协议
    }

    var disagree: () -> Unit = {
        //点击不同意
    }
    var agree: () -> Unit = {
        //点击同意
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy_agreement)
        window!!.setGravity(Gravity.CENTER)
        val attributes = window!!.attributes
        attributes.width = WindowManager.LayoutParams.MATCH_PARENT
        attributes.height = WindowManager.LayoutParams.WRAP_CONTENT
        // Assigning the changed attributes back to the window is what applies the full width and
        // wrapped height.
        window!!.attributes = attributes

        findViewById<TextView>(R.id.tv_disagree).setOnClickListener {
            disagree()
            dismiss()
        }
        findViewById<TextView>(R.id.tv_agree).setOnClickListener {
            // The flag is saved before agree runs, so the callback already sees isAgreed return
            // true.
            BaseValue.save(KEY_PRIVACY_AGREED, true)
            agree()
            dismiss()
        }

        findViewById<TextView>(R.id.tv_agree).setTextColor(BaseColor.colorAccent)

        findViewById<TextView>(R.id.tv_title).text = "${appName}用户隐私协议"
        findViewById<TextView>(R.id.tv_1).text =
            "1、您在使用${appName}产品或服务前，请认真阅读并充分理解相关法律条款、平台规则及用户隐私协议（可在设置-关于中查找并阅读）。"
        findViewById<TextView>(R.id.tv_2).text =
            "2、当您点击同意，并开始使用${appName}的产品或服务，即表示您已经理解并同意该条款，该条款将构成对您具有法律约束力的法律文件。"

        findViewById<TextView>(R.id.tv_3).text = "《用户协议》"
        findViewById<TextView>(R.id.tv_3).setTextColor(BaseColor.colorAccent)
        findViewById<TextView>(R.id.tv_4).text = "《隐私协议政策》"
        findViewById<TextView>(R.id.tv_4).setTextColor(BaseColor.colorAccent)

        // Tapping either link leaves the dialog open, unlike the two buttons, which both dismiss
        // it.
        findViewById<TextView>(R.id.tv_3).setOnClickListener {
            clickUserAgreement()
        }
        findViewById<TextView>(R.id.tv_4).setOnClickListener {
            clickPrivacyAgreement()
        }
    }

    companion object {
        private const val KEY_PRIVACY_AGREED = "key_privacy_agreed"

        /** The consent, kept once the user has tapped agree. */
        fun isAgreed(): Boolean = BaseValue.get(KEY_PRIVACY_AGREED, false)
    }
}
