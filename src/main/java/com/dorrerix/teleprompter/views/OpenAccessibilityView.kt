/*
 * A dimmed overlay asking the user to turn on accessibility access for this app. The open button
 * launches the system accessibility settings. The open button, the close icon and a tap outside
 * the content all call the dismiss listener, which does nothing until one is set.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.content.Intent
import android.provider.Settings
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.dorrerix.teleprompter.R
import com.dorrerix.base.utils.ViewClickUtils
import com.dorrerix.teleprompter.databinding.OpenAccessibilityBinding

class OpenAccessibilityView @JvmOverloads constructor(
    ctx: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
): FrameLayout(ctx, attr, defStyle) {
    private val binding = OpenAccessibilityBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * The default no-op lets dismissal paths run before setDismissListener is called.
     */
    private var dismissListener: () -> Unit = NoOpDismiss

    fun setDismissListener(listener: () -> Unit) {
        dismissListener = listener
    }

    private object NoOpDismiss: () -> Unit {
        override fun invoke() {}
    }

    private object IgnoreClick: (View) -> Unit {
        override fun invoke(view: View) {}
    }

    init {
        ViewClickUtils.setClickListener(binding.tvToOpen) {
            // FLAG_ACTIVITY_NEW_TASK lets the settings screen start even when this view's context
            // is not an activity.
            context.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).setFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK))
            dismissListener()
        }



        ViewClickUtils.setClickListener(binding.ivClose) {
            dismissListener()
        }

        ViewClickUtils.setClickListener(this) {
            dismissListener()
        }
        // Registered after the outer dismiss listener. A click landing on binding.root runs this
        // empty handler, so taps on the content do not dismiss.
        ViewClickUtils.setClickListener(binding.root, IgnoreClick)
        setBackgroundResource(R.color.transparent30)
        // The app name is inserted into the title and into the third step's text.
        val name = context.getString(R.string.app_name)
        binding.tvTitle.text = "${name}需要开启以下权限"
        binding.tvStep.text = "3.打开【${name}】开关"
    }


}
