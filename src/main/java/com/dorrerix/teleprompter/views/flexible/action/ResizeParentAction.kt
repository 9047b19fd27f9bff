/*
 * A handle action that scales another view found by tag, keeping the scale proportional to the
 * finger's distance from that view's centre. The first move of a gesture fixes the start scale and
 * distance; the up event resets them and reports the action to the layout.
 */
package com.dorrerix.teleprompter.views.flexible.action

import android.view.MotionEvent
import android.view.View
import com.dorrerix.teleprompter.views.flexible.FlexibleConstraintLayout
import kotlin.math.hypot

/** 缩放父视图：拖动这个子视图（手柄）时，按手指到 [parentTag] 视图中心的距离缩放那个视图 */
class ResizeParentAction : BaseViewAction() {

    /**
     * Tag of the view to scale; when no view in the layout has it, touches go unhandled.
     */
    var parentTag: String = ""

    private var startScale = 1f
    private var startDistance = 0f

    private fun zoomTarget(parentLayout: FlexibleConstraintLayout): View? =
        parentLayout.findViewWithTag(parentTag)

    private fun distanceToCenter(view: View, rawX: Float, rawY: Float): Float {
        val location = IntArray(2)
        view.getLocationOnScreen(location)
        // Adds half the scaled size to the screen position, e.g. x 100, width 200, scaleX 1.5
        // gives centre x 250.
        return hypot(rawX - (location[0] + view.width * view.scaleX / 2), rawY - (location[1] + view.height * view.scaleY / 2))
    }

    override fun handleTouch(event: MotionEvent, targetView: View, parentLayout: FlexibleConstraintLayout): Boolean {
        val zoom = zoomTarget(parentLayout) ?: return false
        when (event.action) {
            MotionEvent.ACTION_MOVE -> {
                // startDistance 0 marks a new gesture, so the down point sets the reference
                // distance.
                if (startDistance <= 0f) {
                    startScale = zoom.scaleX
                    startDistance = distanceToCenter(zoom, downRawX, downRawY)
                }
                if (startDistance > 0f) {
                    // E.g. start scale 1, down 100 px from the centre, finger now 150 px away:
                    // scale 1.5.
                    val scale = startScale * distanceToCenter(zoom, event.rawX, event.rawY) / startDistance
                    zoom.scaleX = scale
                    zoom.scaleY = scale
                }
            }
            MotionEvent.ACTION_UP -> {
                // Reset so the next gesture takes a fresh start scale and distance.
                startDistance = 0f
                parentLayout.performActionOnChild(this, targetView)
            }
        }
        return true
    }

    override fun prepare() = Unit

    override fun execute() = Unit
}
