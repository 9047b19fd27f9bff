/*
 * A confirmation dialog whose body text, button labels, callbacks and layout options are plain
 * properties read once in onCreate. Set them before the first show(), because onCreate runs then
 * and later changes never reach the views. Both buttons dismiss the dialog before running their
 * callback. hasCancel switches between a two-button layout and a single full-width confirm button.
 */
package com.dorrerix.teleprompter.widget

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dorrerix.teleprompter.R

class CommonConfirmDialog(context: Context) : Dialog(context, R.style.tips_dialog) {

    /**
     * This text is shown as the dialog body in tv_content.
     */
    var title = "确认删除文稿？"
    var confirmStr = "确定"
    var cancelStr = "取消"
    /**
     * This defaults to doing nothing, while cancelEvent defaults to hiding the dialog.
     */
    var confirmEvent = {}
    var cancelEvent = { hide() }
    var hasCancel = true
    var gravity = Gravity.CENTER

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common_confirm)
        findViewById<AppCompatTextView>(R.id.tv_content).text = title
        findViewById<AppCompatTextView>(R.id.tv_content).gravity = gravity
        findViewById<TextView>(R.id.tv_confirm).text = confirmStr
        findViewById<TextView>(R.id.tv_confirm).setTextColor(Color.BLACK)
        findViewById<TextView>(R.id.tv_cancel).text = cancelStr
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            cancelEvent.invoke()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            confirmEvent.invoke()
        }

        // The confirm width is set in pixels: 140 beside the cancel button and 280 when it stands
        // alone. Each width gets a background drawable that matches that position.
        if (hasCancel) {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.VISIBLE
            findViewById<View>(R.id.split_line_vertical).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_confirm).width = 140
            findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.dialog_right_btn_bg)
        } else {
            findViewById<TextView>(R.id.tv_cancel).visibility = View.GONE
            findViewById<View>(R.id.split_line_vertical).visibility = View.GONE
            findViewById<TextView>(R.id.tv_confirm).width = 280
            findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.dialog_full_btn_bg)
        }
    }
}
