/*
 * Shows a dialog with three choices: text input passes false to onChoose, voice input passes true,
 * and cancel only closes the dialog.
 */
package lib.common.app.ui.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.dorrerix.base.utils.onClick
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.databinding.DialogAddDraftBinding

/**
 * 添加文稿的方式：手动输入或语音输入。[onChoose] gets true for voice input.
 */
class AddDraftDialog(
    context: Context,
    private val onChoose: (voice: Boolean) -> Unit
) : Dialog(context, R.style.dialog_style) {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = DialogAddDraftBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The dialog is dismissed before onChoose runs, so a callback that opens another dialog or
        // screen starts with this one already closed.
        binding.tvTextInput.onClick {
            dismiss()
            onChoose(false)
        }
        binding.tvVoiceInput.onClick {
            dismiss()
            onChoose(true)
        }
        binding.tvCancel.onClick { dismiss() }
    }
}
