/*
 * A button that is visible only when AppConfig.isDebug() is true. Its label names the environment
 * chosen by AppConfig.isTestEnvironment(), and tapping it opens a two-item dialog.
 */
package com.dorrerix.base.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import app.core.teleprompter.config.AppConfig
import com.dorrerix.base.utils.dimenToPx
import com.dorrerix.base.utils.setVisible
import com.dorrerix.base.R

class DebugButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatButton(context, attrs, defStyleAttr) {

    init {
        text = "Debug—${
            if (AppConfig.isTestEnvironment()) "测试" else "线上"
        }"

        // The dp10 dimension is converted to pixels and truncated to Int, then used as equal
        // padding on all four sides.
        context.dimenToPx(R.dimen.dp10).toInt().let {
            setPadding(it, it, it, it)
        }
        setBackgroundColor(0xFFCCCCCC.toInt())

        // Visibility is decided once, at construction, so a later change to the debug flag does
        // not affect an existing button.
        setVisible(AppConfig.isDebug())

        setOnClickListener {
            // The dialog is created anew on each tap and uses the button's context.
            AlertDialog.Builder(context)
                .setItems(
                    arrayOf(
                        "测试测试", "线上环境"
                    )
                ) { _, _ ->
                    // Selecting an item does nothing.
                }
                .create()
                .show()
        }
    }
}
