/*
 * Edits the text of a new or existing draft in a window pinned to the bottom of the screen and 80%
 * of its height. onCreate reads the intent action and wires up the views and listeners, and
 * onStart fills the editor once from the extras createDate, text and isEdit. Confirming an edit
 * updates the draft through DraftViewModel and returns the new text with result code 201.
 * Confirming a new draft inserts it, then requests camera, audio and storage permissions, and
 * opens VideoActivity only if all of them are granted. The action string only chooses which
 * analytics event is logged.
 */
package com.dorrerix.teleprompter.activity

import android.Manifest
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Gravity
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider

import com.permissionx.guolindev.PermissionX
import com.permissionx.guolindev.callback.RequestCallback
import com.umeng.analytics.MobclickAgent
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.data.Draft
import com.dorrerix.teleprompter.utils.KeyBoardUtils
import com.dorrerix.teleprompter.viewmodel.DraftViewModel

class DraftEditActivity : AppCompatActivity() {
    private lateinit var viewModel: DraftViewModel
    private lateinit var editInput: EditText
    private lateinit var cancelEdit: TextView
    private lateinit var confirmEdit: TextView
    /**
     * True only when the extras carry isEdit, and it is set in the same step that assigns draft,
     * so draft is always loaded whenever this flag is true.
     */
    private var isUpdate = false
    private lateinit var draft: Draft
    /**
     * Defaults to adding and is replaced by the intent's action in onCreate; it is read only to
     * pick the analytics event name.
     */
    private var action = ACTION_ADD

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_draft_edit)
        intent.action?.let { action = it }
        init()
        clickListener()
    }

    override fun onStart() {
        super.onStart()
        // Loaded once: returning from the background keeps the text typed since.
        if (::draft.isInitialized) return
        val bundle = intent.extras
        bundle?.let {
            // Missing keys fall back to 0 for createDate and false for isEdit; with no extras at
            // all nothing is loaded and the editor starts empty.
            val createDate = it.getLong("createDate")
            val text = "${it.getString("text")}"
            isUpdate = it.getBoolean("isEdit", false)
            draft = Draft(createDate, text)
            editInput.setText(draft.text)
            editInput.setSelection(text.length)
            Log.d(TAG, "${draft.createDate}  ${draft.text}")
        }

    }

    override fun onBackPressed() {
        // Only edit mode returns text: after a confirmed edit draft.text already holds the new
        // text, and after a cancel it holds the text as loaded.
        if (isUpdate) {
            val intent = Intent()
            intent.putExtra("text", draft.text)
            setResult(201, intent)
        }
        super.onBackPressed()
    }

    override fun onStop() {
        super.onStop()
    }

    private fun init() {
        val width: Int
        val height: Int
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val metrics = windowManager.currentWindowMetrics
            val bounds = metrics.bounds
            width = bounds.width()
            height = bounds.height()
        } else {
            width = windowManager.defaultDisplay.width
            height = windowManager.defaultDisplay.height
        }
        window.attributes.width = width
        // For example, a 2000 px tall window gets a height of 1600 px, and the gravity below
        // anchors it to the bottom.
        window.attributes.height = (height * 0.8).toInt()
        window.setGravity(Gravity.BOTTOM)

        viewModel = ViewModelProvider(this).get(DraftViewModel::class.java)
        editInput = findViewById(R.id.editText)
        cancelEdit = findViewById(R.id.cancel_edit)
        confirmEdit = findViewById(R.id.confirm_edit)
        // Show the keyboard once the window has settled
        Handler().postDelayed({
            if (!KeyBoardUtils.isShowKeyboard(this, editInput))
                KeyBoardUtils.showKeyBoardActivity(editInput)
        }, 500)
    }

    private fun clickListener() {
        cancelEdit.setOnClickListener {
            KeyBoardUtils.hideKeyBoard(it)
            // onBackPressed finishes the activity, but this handler keeps running, so the
            // analytics event below is still logged.
            onBackPressed()

            if (ACTION_EDIT == action)
                MobclickAgent.onEvent(applicationContext, "edit-Cancel")
            else if (ACTION_ADD == action)
                MobclickAgent.onEvent(applicationContext, "Document-CancelAdd")
        }
        confirmEdit.setOnClickListener {
            val text = editInput.text
            // Input that is empty or only whitespace is rejected with a toast and nothing is
            // saved.
            if (!text.isNullOrBlank()) {
                Log.d(TAG, "draft text: $text  | isEdit: $isUpdate")
                // This timestamp is used only for an inserted draft; an update keeps the draft's
                // original createDate.
                val createDate = System.currentTimeMillis()
                val newDraft = Draft(createDate, text.toString())
                if (isUpdate) {
                    draft.text = text.toString()
                    viewModel.update(draft)
                    onBackPressed()
                } else {
                    viewModel.insert(newDraft)
                    // Leaving the screen waits for the permission result, but the draft is
                    // inserted whether or not the permissions are granted.
                    takeVideoPermissions(newDraft)
                }
                if (ACTION_EDIT == action)
                    MobclickAgent.onEvent(applicationContext, "edit-Completed")
                else if (ACTION_ADD == action)
                    MobclickAgent.onEvent(applicationContext, "Document-AddCompleted")
            } else {
                Toast.makeText(this@DraftEditActivity, "请输入文本", Toast.LENGTH_LONG).show()
            }
            KeyBoardUtils.hideKeyBoard(it)
        }
        editInput.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int, count: Int, after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int, before: Int, count: Int
            ) {
                // Shows the length of the whole text, so 12 characters display as 12字; the counter
                // view is looked up again on every change.
                val counter: TextView = findViewById(R.id.textInput_counter)
                counter.text = "${s?.length}字"
            }

            override fun afterTextChanged(s: Editable?) {

            }

        })
    }

    private fun takeVideoPermissions(newDraft: Draft) {
        PermissionX.init(this)
            .permissions(
                Manifest.permission.CAMERA,
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            .onForwardToSettings(ForwardToSettingsDialog)
            .request(object : RequestCallback {
                override fun onResult(
                    allGranted: Boolean,
                    grantedList: List<String>,
                    deniedList: List<String>
                ) {
                    // If any permission is denied, nothing happens here and the editor stays open.
                    if (allGranted) {
                        newDraft.let {
                            startVideoActivity(it)
                            Log.d(
                                TAG,
                                "start VideoActivity"
                            )
                            // Finishing removes the editor, so going back from VideoActivity does
                            // not return to it.
                            finish()
                        }
                    }
                }
            })

    }

    private fun startVideoActivity(clickDraft: Draft) {
        val intent = Intent(this, VideoActivity::class.java).apply {
            val bundle = Bundle()    //先实例化一个Bundle利用putLong()等方法按“数据类型”存入数据
            // Uses the same createDate and text keys that onStart reads from its own extras.
            bundle.putLong("createDate", clickDraft.createDate)
            bundle.putString("text", clickDraft.text)
            putExtras(bundle)//调用此方法吧bundle对象加入intent
        }
        startActivity(intent)
    }

    companion object {
        const val TAG = "DraftActivity"
        const val ACTION_ADD = "com.dorrerix.teleprompter.ACTION_ADD_DRAFT"
        const val ACTION_EDIT = "com.dorrerix.teleprompter.ACTION_EDIT_DRAFT"
    }
}
