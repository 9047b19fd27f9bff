/*
 * A confirmation dialog whose options travel in the fragment's arguments bundle. create packs
 * title, button texts and flags under string keys, readArguments copies them into fields when the
 * view is built, and onViewCreated applies them to the inflated layout. showConfirm shows the
 * dialog and stores the callback that the confirm button runs before dismissing.
 */
package com.dorrerix.teleprompter.ui.dialog

import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.dorrerix.base.utils.onClick
import com.dorrerix.teleprompter.databinding.DialogConfirmBinding
import com.dorrerix.base.utils.hide
import com.dorrerix.base.utils.show
import com.dorrerix.teleprompter.R

class ConfirmDialog : DialogFragment() {

    companion object {
        val TAG: String = ConfirmDialog::class.java.simpleName

        /**
         * Defaults give a dismiss-on-outside-touch dialog with both buttons and no warning line;
         * an empty warningStr keeps the warning hidden.
         */
        fun create(
            title: String,
            cancelText: String = "取消",
            confirmText: String = "确定",
            cancelTouch: Boolean = true,
            hideCancel: Boolean = false,
            warningStr: String = ""
        ): ConfirmDialog {
            val bundle = Bundle()
            bundle.putString("title", title)
            bundle.putString("cancel_text", cancelText)
            bundle.putString("confirm_text", confirmText)
            bundle.putBoolean("cancel_touch", cancelTouch)
            bundle.putBoolean("hide_cancel", hideCancel)
            // Each key here must match the one read in readArguments, or that field falls back to
            // its default.
            bundle.putString("WARNING_STR", warningStr)
            val dialog = ConfirmDialog()
            dialog.arguments = bundle
            return dialog
        }
    }

    /**
     * Only valid between onCreateView and onDestroyView; access outside that window throws on the
     * null _binding.
     */
    private val binding: DialogConfirmBinding
        get() = _binding!!
    private var _binding: DialogConfirmBinding? = null
    private var cancelTouch = false
    private var hideCancel = false
    private var warningStr = ""
    private var title: String = ""
    private var cancelText = ""
    private var confirmText = ""
    private var confirmAction: () -> Unit = {}

    /**
     * Missing string keys yield empty strings and missing flags yield false, so a dialog without
     * arguments shows empty texts.
     */
    private fun readArguments() {
        arguments?.let {
            cancelTouch = it.getBoolean("cancel_touch")
            hideCancel = it.getBoolean("hide_cancel")
            warningStr = it.getString("WARNING_STR", "")
            title = it.getString("title", "")
            cancelText = it.getString("cancel_text", "")
            confirmText = it.getString("confirm_text", "")
        }
    }

    /**
     * Shrinks the title to 13sp and drops any bold so the warning line gets the visual weight.
     */
    private fun showWarning(warning: String) {
        binding.warningHint.show()
        binding.warningHint.text = warning
        binding.title.setTextSize(13f)
        binding.title.setTypeface(null, Typeface.NORMAL)
    }

    // A second call while the dialog is already added closes it instead.
    fun showConfirm(fragmentManager: FragmentManager, confirm: () -> Unit) {
        if (isAdded) {
            dismiss()
            return
        }
        show(fragmentManager, TAG)
        confirmAction = confirm
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.Salt_FullScreenDialog)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Fields must be filled before onViewCreated applies them to the views.
        readArguments()
        _binding = DialogConfirmBinding.inflate(layoutInflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the binding so the destroyed view hierarchy is not retained while the fragment
        // lives on.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.setCanceledOnTouchOutside(cancelTouch)

        if (hideCancel) {
            binding.cancelGroup.hide()
        }

        binding.title.text = title
        binding.cancelBtn.text = cancelText
        binding.cancelBtn.onClick {
            dismiss()
        }
        binding.confirmBtn.text = confirmText
        // The action runs before dismiss, so it executes while the dialog is still attached.
        binding.confirmBtn.onClick {
            confirmAction()
            dismiss()
        }
        if (warningStr.isNotEmpty()) {
            showWarning(warningStr)
        }
    }
}
