/*
 * Shows a confirm dialog whose message, button labels, message gravity and callbacks all come from
 * the constructor. onCreate fills the layout and tints both buttons with BaseColor.colorAccent. It
 * wires each button to dismiss the dialog and then run its callback. When hasCancel is false, the
 * cancel button and the vertical divider are hidden. The confirm button then becomes the only
 * button, with a wider size and the full-width background.
 */
package com.dorrerix.base.ui

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import com.dorrerix.base.BaseColor
import com.dorrerix.base.R
import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.setWidth
import com.dorrerix.base.utils.visible

class CommonConfirmDialog(
    context: Context,
    private val title: String,
    private val confirmStr: String = "确定",
    private val cancelStr: String = "取消",
    private val hasCancel: Boolean = true,
    private val gravity: Int = Gravity.CENTER,
    private val clickCancel: () -> Unit = {},
    private val clickConfirm: () -> Unit = {}
) : Dialog(context, R.style.tips_dialog) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_common_confirm)
        findViewById<AppCompatTextView>(R.id.tv_content).apply {
            text = title
            // The label is needed because inside apply a bare gravity would mean the TextView's
            // own property, so the assignment would never read the constructor argument.
            this.gravity = this@CommonConfirmDialog.gravity
        }
        findViewById<TextView>(R.id.tv_confirm).apply {
            text = confirmStr
        }
        findViewById<TextView>(R.id.tv_confirm).setTextColor(BaseColor.colorAccent)
        findViewById<TextView>(R.id.tv_cancel).setTextColor(BaseColor.colorAccent)
        findViewById<TextView>(R.id.tv_cancel).apply {
            text = cancelStr
        }
        // The dialog is dismissed before the callback runs; the confirm button keeps the same
        // order.
        findViewById<TextView>(R.id.tv_cancel).setOnClickListener {
            dismiss()
            clickCancel()
        }
        findViewById<TextView>(R.id.tv_confirm).setOnClickListener {
            dismiss()
            clickConfirm()
        }

        // Confirm takes the dp140 width and the right-hand background when it shares the row with
        // cancel, and the dp280 width and full background when it stands alone.
        if (hasCancel) {
            findViewById<TextView>(R.id.tv_cancel).visible()
            findViewById<View>(R.id.split_line_vertical).visible()
            findViewById<TextView>(R.id.tv_confirm).setWidth(context.resources.getDimension(R.dimen.dp140))
            findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.dialog_right_btn_bg)
        } else {
            findViewById<TextView>(R.id.tv_cancel).gone()
            findViewById<View>(R.id.split_line_vertical).gone()
            findViewById<TextView>(R.id.tv_confirm).setWidth(context.resources.getDimension(R.dimen.dp280))
            findViewById<TextView>(R.id.tv_confirm).setBackgroundResource(R.drawable.dialog_full_btn_bg)
        }
    }
}
