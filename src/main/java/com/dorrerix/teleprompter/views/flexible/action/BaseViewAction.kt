/*
 * Holds the state shared by the layout's touch actions: the target child and its
 * FlexibleConstraintLayout, both set by attach, and the down coordinates set by recordDown.
 * onTouch forwards events to the subclass's handleTouch only once attach has supplied both views.
 * Subclasses also get a Moshi instance, bounds checks against a container, and small serializable
 * position and ratio records.
 */
package com.dorrerix.teleprompter.views.flexible.action

import android.animation.AnimatorListenerAdapter
import android.view.MotionEvent
import android.view.View
import com.squareup.moshi.JsonClass
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import com.dorrerix.teleprompter.views.flexible.ActionParent
import com.dorrerix.teleprompter.views.flexible.FlexibleConstraintLayout
import com.dorrerix.teleprompter.views.flexible.TextEditAction

abstract class BaseViewAction : AnimatorListenerAdapter(), TextEditAction {

    /**
     *
     *  Moshi
     *
     * */
    protected val moshi = Moshi.Builder()
        .add(KotlinJsonAdapterFactory())
        .build()


    @JsonClass(generateAdapter = true)
    data class Record(
        val x: Float = 0f, val y: Float = 0f
    )

    /**
     * Both stay null until attach succeeds; until then onTouch returns false.
     */
    protected var targetView: View? = null
    protected var parentLayout: FlexibleConstraintLayout? = null
    /**
     * -1 until recordDown runs for a drag.
     */
    protected var downX = -1f
    protected var downY = -1f
    protected var downRawX = -1f
    protected var downRawY = -1f

    abstract fun handleTouch(
        event: MotionEvent,
        targetView: View, parentLayout: FlexibleConstraintLayout
    ): Boolean

    /**
     * Type 1 checks the vertical axis and any other value the horizontal one, testing whether
     * parentLayout shifted by position stays inside parentContainer. With top 50, bottom 450 and a
     * height of 500, position 40 passes (90 and 490), while -60 fails because top becomes -10.
     */
    protected fun isWithinParent(position: Int, parentContainer: View, type: Int): Boolean {
        parentLayout ?: return false
        return when (type) {
            1 -> { // 上下判断
                if (parentLayout!!.top + position >= 0 &&
                    parentLayout!!.bottom + position <= parentContainer.height
                ) {
                    true
                } else {
                    false
                }
            }

            else -> { // 左右判断
                if (parentLayout!!.left + position >= 0 &&
                    parentLayout!!.right + position <= parentContainer.width
                ) {
                    true
                } else {
                    false
                }
            }
        }

    }

    override fun onTouch(event: MotionEvent?): Boolean {
        parentLayout ?: return false
        targetView ?: return false
        event ?: return false
        return handleTouch(event, targetView!!, parentLayout!!)
    }

    override fun attach(parent: ActionParent, target: View) {
        // A parent of any other type is ignored, and earlier fields are left unchanged.
        if (parent !is FlexibleConstraintLayout) return
        parentLayout = parent
        targetView = target
        // A clickable target consumes ACTION_DOWN and stays the touch target, so the parent's
        // onInterceptTouchEvent keeps seeing the moves.
        target.isClickable = true
    }

    /**
     * 当按下时记录当前坐标
     * */
    override fun recordDown(ev: MotionEvent) {
        // Keeps both the coordinates relative to the view and the screen coordinates.
        downX = ev.x
        downY = ev.y
        downRawX = ev.rawX
        downRawY = ev.rawY
    }

    protected fun View?.hasValidId(): Boolean {
        this ?: return false
        val id = this.id
        return id > 0 && id != View.NO_ID
    }

    /**
     * -1 in each field is the default for a ratio not given.
     */
    @JsonClass(generateAdapter = true)
    data class RecordRatio(
        val xRatio: Float = -1f,
        val yRatio: Float = -1f,
        val widthRatio: Float = -1f,
        val heightRatio: Float = -1f,
    )

    companion object

}
