/*
 * Opens, closes and queries the soft keyboard through InputMethodManager for a given field or
 * view.
 */
package com.dorrerix.teleprompter.utils

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText

object KeyBoardUtils {

    /** Whether the soft keyboard is currently open for [editText]. */
    fun isShowKeyboard(context: Context, editText: EditText): Boolean {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Both must hold: a field the input method still serves but that has lost focus counts as
        // closed.
        return imm.isActive(editText) && editText.hasFocus()
    }

    /** Focuses [editText] and opens the keyboard for it. */
    fun showKeyBoardActivity(editText: EditText) {
        editText.isFocusable = true
        editText.isFocusableInTouchMode = true
        // showSoftInput only acts on the focused view, so focus is enabled and requested first.
        editText.requestFocus()
        val imm = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyBoard(view: View) {
        val imm = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Flag 0 hides the keyboard however it was shown.
        imm.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
