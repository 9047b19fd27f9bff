/*
 * Moves the target by translation while dragging and keeps it within the layout's available area.
 * recordDown fixes the start translation, each move adds the finger's travel since the down, and
 * on up the layout runs prepare, which stores the final position as JSON.
 */
package com.dorrerix.teleprompter.views.flexible.action

import android.view.MotionEvent
import android.view.View
import com.dorrerix.teleprompter.views.flexible.FlexibleConstraintLayout

/** 拖动：目标视图跟随手指移动，不超出布局的可用区域；结束时记下位置 */
class TextDragAction : BaseViewAction() {

    private var startX = 0f
    private var startY = 0f

    /** 最近一次拖动结束的位置（JSON，Record） */
    var record: String = ""
        private set

    override fun recordDown(ev: MotionEvent) {
        super.recordDown(ev)
        // Starting from the current translation lets a second drag continue from where the first
        // left the view.
        startX = targetView?.translationX ?: 0f
        startY = targetView?.translationY ?: 0f
    }

    override fun handleTouch(event: MotionEvent, targetView: View, parentLayout: FlexibleConstraintLayout): Boolean {
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                targetView.translationX = startX + event.rawX - downRawX
                targetView.translationY = startY + event.rawY - downRawY
                // Clamps after every move, e.g. area.left 16 and x 10 shifts translationX by 6.
                keepInside(targetView, parentLayout)
            }
            MotionEvent.ACTION_UP -> parentLayout.performActionOnChild(this, targetView)
        }
        return true
    }

    override fun prepare() {
        val target = targetView ?: return
        record = moshi.adapter(Record::class.java).toJson(Record(target.x, target.y))
    }

    override fun execute() {
        val target = targetView ?: return
        val parent = parentLayout ?: return
        // Applies the same bounds before the first draw, when no touch has clamped the view yet.
        keepInside(target, parent)
    }

    private fun keepInside(target: View, parent: FlexibleConstraintLayout) {
        val area = parent.availableArea
        // Left and top are fixed before right and bottom, so a view wider than the area ends up
        // aligned to the right edge.
        if (target.x < area.left) target.translationX += area.left - target.x
        if (target.x + target.width > area.right) target.translationX -= target.x + target.width - area.right
        if (target.y < area.top) target.translationY += area.top - target.y
        if (target.y + target.height > area.bottom) target.translationY -= target.y + target.height - area.bottom
    }
}
