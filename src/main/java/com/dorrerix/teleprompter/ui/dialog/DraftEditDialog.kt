/*
 * Shows a full-height bottom sheet for adding or editing a draft, configured by a parcelable
 * argument that the Factory puts into the fragment arguments. In onViewCreated the argument is
 * read first, then views, listeners and LiveData observers are set up, in that order. Each edit is
 * pushed to the activity-scoped DraftViewModel, and the editor is filled from its unsaved or
 * initial content. Confirm saves through the view model, posts a DraftChangeEvent on EventBus and
 * closes the sheet. Tearing down the view clears the view model's draft content and runs the
 * caller's dismiss callback.
 */
package com.dorrerix.teleprompter.ui.dialog

import android.app.Dialog
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import com.dorrerix.common.KeyValueStore
import com.dorrerix.base.utils.launchCoroutine
import com.dorrerix.base.utils.observedAs
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.base.utils.setVisible
import com.dorrerix.base.widget.LoadingDialog
import com.dorrerix.teleprompter.databinding.DialogDraftEditBinding
import app.modules.main.event.DraftChangeEvent
import app.modules.main.event.DraftChangeType
import app.modules.main.guide.speech.SpeechGuide
import app.modules.prompter.utils.analytics.Analytics
import app.modules.main.util.common.TextCountUtils
import lib.common.navigation.routerOf
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.entities.Draft
import com.dorrerix.teleprompter.ui.draft.DraftViewModel
import dagger.hilt.android.AndroidEntryPoint
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

@AndroidEntryPoint(BottomSheetDialogFragment::class)
class DraftEditDialog : Hilt_DraftEditDialog() {
    /**
     * Activity-scoped, so the draft content outlives this dialog and is shared with the activity's
     * other users of DraftViewModel.
     */
    private val viewModel: DraftViewModel by activityViewModels()
    private var _binding: DialogDraftEditBinding? = null
    private var onDismiss: (() -> Unit)? = null
    private var arg: DraftEditDialogArg =
        DraftEditDialogArg()
    private var confirmDialog: ConfirmDialog? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses and outside taps do not close the sheet, so only the cancel and confirm
        // buttons dismiss it.
        isCancelable = false
        return super.onCreateDialog(savedInstanceState)
    }

    // Stretch the sheet container to full height and open it expanded
    private fun setupBottomSheet(view: View) {
        // The cast needs super.onCreateDialog to return a BottomSheetDialog, and view.parent must
        // be the sheet container.
        val bottomSheetDialog = dialog as BottomSheetDialog
        val bottomSheetView = view.parent as View
        bottomSheetView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
        bottomSheetDialog.behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    /**
     * Throws IllegalStateException if read outside the window from onCreateView to onDestroyView.
     */
    private val binding: DialogDraftEditBinding
        get() = checkNotNull(_binding)

    private fun setupViews() {
        // Built again on every view creation, so the delete button uses the instance from the
        // latest view.
        confirmDialog = ConfirmDialog.create(
            title = "请确认是否删除？",
            cancelText = "取消",
            confirmText = "删除",
        )
        binding.ivDelete.setVisible(arg.showDelete)

        // Runs after readArguments, so arg holds the caller's flags instead of the defaults.
        if (arg.addDraft) {
            binding.titleText.text = "添加台词"
        }
        if (arg.speechInput) {
            binding.draftEditor.hint = "【长按键盘空格】或【单击键盘上麦克风图标】，即可语音输入"
        }
        binding.ivSpeechGuide.setVisible(arg.speechInput)
    }

    private fun setupListeners() {
        // setText in bindDraftText fires this too, so loading the initial text copies it into the
        // view model's new content.
        binding.draftEditor.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                viewModel.changeDraftContent(s.toString())
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
        binding.cancelEdit.setOnClick {
            dismissAllowingStateLoss()
            if (arg.addDraft) {
                Analytics.track(this, "Document-CancelAdd")
            } else {
                Analytics.track(this, "edit-Cancel")
            }
        }
        binding.confirmEdit.setOnClick {
            // Hides the loading dialog and dismisses the sheet after the save attempt, whether or
            // not a draft came back.
            lifecycleScope.launchCoroutine {
                isLoading = true
                try {
                    var type: DraftChangeType = DraftChangeType.ADD
                    var savedDraft: Draft? = null
                    if (arg.addDraft) {
                        Analytics.track(this@DraftEditDialog, "Document-AddCompleted")
                        savedDraft = viewModel.saveNewDraft()
                    } else {
                        Analytics.track(this@DraftEditDialog, "edit-Completed")
                        type = DraftChangeType.UPDATE
                        // With no draftId nothing is modified, savedDraft stays null and no event
                        // is posted.
                        savedDraft = viewModel.draftId.value?.let { viewModel.modifyDraft(it) }
                    }
                    // The stored "tempDraft" entry is removed and listeners notified only when the
                    // save returned a draft.
                    if (savedDraft != null) {
                        KeyValueStore.store.remove("tempDraft")
                        EventBus.getDefault()
                            .post(DraftChangeEvent(type, savedDraft))
                    }
                } catch (e: Exception) {
                }
                isLoading = false
                dismissAllowingStateLoss()
            }
        }
        binding.ivDelete.setOnClick {
            confirmDialog?.showConfirm(parentFragmentManager) {
                // Clears the content in the view model only, and only after the user confirms.
                viewModel.changeDraftContent("")
            }
        }
        binding.ivSpeechGuide.setOnClick {
            SpeechGuide.open(routerOf(this))
        }
    }

    private fun readArguments() {
        // With no argument in the bundle, the default flags (all false) stay in place.
        arguments?.getParcelable<DraftEditDialogArg>(ARGS_KEY)?.let {
            arg = it
        }
    }

    /**
     * Setting this runs the callback, which shows or hides the loading dialog only when its
     * current state differs, so repeated values do nothing.
     */
    private var isLoading by observedAs(false) { loading ->
        if (loading && !loadingDialog.isShowing) {
            loadingDialog.show()
        } else if (!loading && loadingDialog.isShowing) {
            loadingDialog.dismiss()
        }
    }

    /**
     * Created on first use with requireContext, so it must first be touched while the fragment is
     * attached.
     */
    private val loadingDialog by lazy { LoadingDialog(requireContext()) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Uses no frame, with the app's no-action-bar theme.
        setStyle(STYLE_NO_FRAME, R.style.AppTheme_NoActionBarTheme)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        this._binding = DialogDraftEditBinding.inflate(inflater, container, false)
        return this.binding.root
    }

    /**
     * Resetting the content here means the next open's bindDraftText falls back to the initial
     * content rather than these edits.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        _binding = null
        onDismiss?.invoke()
        viewModel.changeDraftContent("")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBottomSheet(view)
        readArguments()
        setupViews()
        setupListeners()
        observeViewModel()
        val editor = binding.draftEditor
        // Posted so focus is requested after the view is attached and laid out.
        editor.post {
            editor.requestFocus()
        }
    }

    /**
     * Works as a toggle: if this instance is already added it is dismissed, otherwise shown. The
     * callback is kept only on the show path.
     */
    fun showDialog(
        manager: FragmentManager,
        onDismiss: (() -> Unit)? = null
    ) {
        if (isAdded) {
            dismiss()
        } else {
            show(manager, TAG)
            this.onDismiss = onDismiss
        }
    }

    private fun observeViewModel() {
        viewModel.newContent.observe(viewLifecycleOwner) {
            showCharCount(it)
        }
        viewModel.initialContent.observe(viewLifecycleOwner, ::bindDraftText)
    }

    /**
     * The count comes from TextCountUtils, not the raw string length, and is formatted through the
     * draft_count string resource.
     */
    private fun showCharCount(draft: String) {
        binding.charCount.text = resources.getString(R.string.draft_count, TextCountUtils.count(draft))
    }

    // Unsaved edits take precedence over the initial content
    private fun bindDraftText(draft: String?) {
        // For example, with new content "abc" and initial content "xyz" the editor shows "abc". If
        // new content is null or empty, the initial value is used.
        val text = if (viewModel.newContent.value.isNullOrEmpty()){
            draft
        }else{
            viewModel.newContent.value
        }
        Timber.d("testccc  subscribeUi:$text")
        binding.draftEditor.apply {
            setText(text)
            // Posted so the cursor is moved to the end after the new text is in place, and
            // this.text is the editor's own text.
            post {
                setSelection(this.text.length)
            }
        }
    }

    data class DraftEditDialogArg(
        var showDelete: Boolean = false,
        var addDraft: Boolean = false,
        var speechInput: Boolean = false,
    ) : Parcelable {
        /**
         * The three flags are written as 1 or 0 in a fixed order, and createFromParcel must read
         * them back in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeInt(if (this.showDelete) 1 else 0)
            dest.writeInt(if (this.addDraft) 1 else 0)
            dest.writeInt(if (this.speechInput) 1 else 0)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<DraftEditDialogArg> =
                object : Parcelable.Creator<DraftEditDialogArg> {
                    override fun createFromParcel(source: Parcel): DraftEditDialogArg {
                        return DraftEditDialogArg(
                            source.readInt() != 0,
                            source.readInt() != 0,
                            source.readInt() != 0,
                        )
                    }

                    override fun newArray(size: Int): Array<DraftEditDialogArg?> {
                        return arrayOfNulls(size)
                    }
                }
        }
    }

    companion object Factory {
        private val TAG = DraftEditDialog::class.java.simpleName
        private const val ARGS_KEY = "dialog_arg"


        /**
         * For example, create { addDraft = true } yields showDelete false, addDraft true,
         * speechInput false, stored under ARGS_KEY.
         */
        fun create(
            dialogArg: DraftEditDialogArg.() -> Unit = {},
        ): DraftEditDialog {
            val args = Bundle().apply {
                putParcelable(ARGS_KEY, DraftEditDialogArg().apply(dialogArg))
            }
            return DraftEditDialog().apply {
                this.arguments = args
            }
        }
    }
}
