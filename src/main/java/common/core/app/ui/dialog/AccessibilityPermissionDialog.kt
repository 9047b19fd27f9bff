/*
 * A full-screen dialog whose only content is an OpenAccessibilityView; the view's dismiss listener
 * closes the dialog, so the view decides when it goes away.
 */
package common.core.app.ui.dialog

import android.app.Dialog
import android.content.Context
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.views.OpenAccessibilityView

/**
 * 提示开启无障碍权限的弹窗（内容为 [OpenAccessibilityView]）
 */
class AccessibilityPermissionDialog(context: Context) :
    Dialog(context, R.style.Theme_App_Dialog_Base_Fullscreen) {

    init {
        setContentView(OpenAccessibilityView(context).apply {
            setDismissListener { dismiss() }
        })
    }
}
