/*
 * Bottom dialog offering take photo, pick from album and cancel. onCreate sets the default or a
 * caller-given layout, pins the window to the bottom at full width with WRAP_CONTENT height, and
 * then wires the views. Each choice calls onClickListener before dismissing, while cancel only
 * dismisses.
 */
package com.dorrerix.photopicker

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/**
 * 拍照选择弹窗
 */
class TakePhotoDialog constructor(
    context: Context,
    private val takeText: String = defaultCameraStr,
    private val chooseText: String = defaultPhotoStr,
    private val layoutRes: Int = -1
) : Dialog(context, R.style.dialog_diary) {

    /**
     * Set this before the user taps; while it is null, taps only dismiss the dialog.
     */
    var onClickListener: OnClickListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (layoutRes == -1) {
            setContentView(R.layout.dialog_take_photo)
        } else {
            setContentView(layoutRes)
        }
        window!!.run {
            setWindowAnimations(R.style.dialog_animation_from_bottom)
            setGravity(Gravity.BOTTOM)
            // The edited attributes are assigned back so the window applies the new size.
            attributes.apply {
                width = ViewGroup.LayoutParams.MATCH_PARENT
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }.let {
                attributes = it
            }
        }
        initView()
    }
    private fun initView() {
        // A custom layout may omit any of these ids; findViewById then returns null and that view
        // is skipped.
        val takePhotoTv = findViewById<View>(R.id.take_photo)
        val pickPhotoTv = findViewById<View>(R.id.pick_photo)
        val pickCancelBtn = findViewById<View>(R.id.pick_cancel)
        takePhotoTv?.let {
            // Labels are set only on TextViews, so any other clickable view keeps its own content.
            if (it is TextView) {
                it.text = takeText
            }
            it.setOnClickListener {
                onClickListener?.takePhoto()
                dismiss()
            }
        }
        pickPhotoTv?.let {
            if (it is TextView) {
                it.text = chooseText
            }
            it.setOnClickListener {
                onClickListener?.pickPhoto()
                dismiss()
            }
        }
        pickCancelBtn?.setOnClickListener { dismiss() }
    }

    /**
     * 选择的接口
     */
    interface OnClickListener {
        fun takePhoto()

        fun pickPhoto()
    }

    companion object {
        const val defaultCameraStr = "拍一张"
        const val defaultPhotoStr = "从相册选择"
    }
}
