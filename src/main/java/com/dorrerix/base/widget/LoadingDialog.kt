package com.dorrerix.base.widget

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import com.dorrerix.base.R

/**
 * A spinner over the screen while work is running; neither back nor a touch outside closes it.
 */
class LoadingDialog(context: Context) : Dialog(context, R.style.tips_dialog) {

    init {
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_loading)
    }
}
