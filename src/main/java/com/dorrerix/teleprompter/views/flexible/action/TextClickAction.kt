/*
 * Turns the end of a touch into a click on the target and reports the action to the layout; down
 * and move events are consumed without effect.
 */
package com.dorrerix.teleprompter.views.flexible.action

import android.view.MotionEvent
import android.view.View
import com.dorrerix.teleprompter.views.flexible.FlexibleConstraintLayout

/** 点击：抬起时点击目标视图（开始编辑） */
class TextClickAction : BaseViewAction() {

    override fun handleTouch(event: MotionEvent, targetView: View, parentLayout: FlexibleConstraintLayout): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            targetView.performClick()
            parentLayout.performActionOnChild(this, targetView)
        }
        return true
    }

    override fun prepare() = Unit

    override fun execute() = Unit
}
