/*
 * Lays out children as a ConstraintLayout while letting each child carry a TextEditAction in its
 * layout params, chosen by an integer attribute when the params are inflated. When actions_enabled
 * is set, every child's action is attached and executed once before the first draw. For touches,
 * the topmost child under the finger that has an action becomes active on ACTION_DOWN. After the
 * finger moves past twice the system touch slop, the layout intercepts the gesture and sends later
 * move and up events to that action. onMeasure keeps availableArea, the measured bounds minus the
 * layout's own padding attributes, for the actions to read.
 */
package com.dorrerix.teleprompter.views.flexible

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Rect
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.children
import androidx.core.view.doOnPreDraw
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.views.flexible.action.ResizeParentAction
import com.dorrerix.teleprompter.views.flexible.action.TextClickAction
import com.dorrerix.teleprompter.views.flexible.action.TextDragAction
import kotlin.math.abs
import kotlin.math.pow
import timber.log.Timber

class FlexibleConstraintLayout @JvmOverloads constructor(
    ctx: Context, attr: AttributeSet? = null, defStyle: Int = 0
) : ConstraintLayout(ctx, attr, defStyle), ActionParent {
    private var isDragging = false
    private var downX = 0f
    private var downY = 0f
    private var activeAction: TextEditAction? = null
    /**
     * Doubled system slop, compared squared in isBeyondTouchSlop; with a scaledTouchSlop of 8 px
     * the threshold is 16 px, or 256 squared.
     */
    private val touchSlop = ViewConfiguration.get(ctx).scaledTouchSlop * 2.0


    /**
     * Read from this layout's own styleable attributes and used only to shrink availableArea in
     * onMeasure.
     */
    private var paddingLeft = 0
    private var paddingRight = 0
    private var paddingTop = 0
    private var paddingBottom = 0
    /**
     * Read once at construction and false by default; it gates both the pre-draw run and
     * performActionOnChild.
     */
    private var actionsEnabled = false
    var actionFinishBlock: ((action: TextEditAction) -> Unit)? = null
    override val availableArea = Rect()

    init {
        ctx.obtainStyledAttributes(attr, R.styleable.FlexibleConstraintLayout).apply {
            paddingLeft = getDimensionPixelSize(R.styleable.FlexibleConstraintLayout_paddingLeft, 0)
            paddingRight =
                getDimensionPixelSize(R.styleable.FlexibleConstraintLayout_paddingRight, 0)
            paddingTop = getDimensionPixelSize(R.styleable.FlexibleConstraintLayout_paddingTop, 0)
            paddingBottom =
                getDimensionPixelSize(R.styleable.FlexibleConstraintLayout_paddingBottom, 0)
            actionsEnabled = getBoolean(R.styleable.FlexibleConstraintLayout_actions_enabled, false)
            recycle()
        }
        if (actionsEnabled) {
            // Deferred to pre-draw so children are already measured and positioned when their
            // actions execute.
            doOnPreDraw { runChildActions() }
        }
    }

    /**
     * Walks children from last to first, so where children overlap, the one drawn on top wins. Raw
     * screen coordinates are compared with each child's on-screen location, and the action is
     * attached to that child before it is returned.
     */
    private fun findActionAt(ev: MotionEvent): TextEditAction? {
        val x = ev.rawX.toInt()
        val y = ev.rawY.toInt()
        for (idx in childCount - 1 downTo 0) {
            val child = getChildAt(idx)
            val lp = child.layoutParams as? LayoutParams ?: continue
            val action = lp.action ?: continue
            if (isPointInView(child, x, y)) {
                action.attach(this, child)
                return action
            }
        }
        return null
    }

    override fun generateDefaultLayoutParams() = LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
    )

    override fun generateLayoutParams(attrs: AttributeSet?): LayoutParams {
        return LayoutParams(context, attrs)
    }

    override fun generateLayoutParams(p: ViewGroup.LayoutParams): LayoutParams {
        return LayoutParams(p)
    }

    /**
     * Compares squared distances, so no square root is needed: down at (100,100) and a move to
     * (110,115) gives 100+225=325, which is over 256 and so counts as a drag.
     */
    private fun isBeyondTouchSlop(ev: MotionEvent?): Boolean {
        ev ?: return false
        val x = ev.x
        val y = ev.y
        return ((abs(downX - x)).toDouble().pow(2) + (abs(downY - y)).toDouble().pow(2)
                > (touchSlop).pow(2))
    }

    /**
     * Both ranges are inclusive, so a point exactly on the right or bottom edge (viewX +
     * measuredWidth) counts as inside.
     */
    protected fun isPointInView(targetView: View?, x: Int, y: Int): Boolean {
        targetView ?: return false
        val location = IntArray(2)
        targetView.getLocationOnScreen(location)
        val viewX: Int = location[0]
        val viewY: Int = location[1]
        return x in viewX..viewX + targetView.measuredWidth &&  // x在控件的水平范围内
                y in viewY..viewY + targetView.measuredHeight // y在控件的垂直范围内
    }

    override fun performActionOnChild(action: TextEditAction, child: View) {
        if (!actionsEnabled) return
        val id = child.id
        // Children without a positive id are ignored, so their actions are neither prepared nor
        // reported.
        if (id <= 0 || id == View.NO_ID) return
        action.prepare()
        actionFinishBlock?.invoke(action)
    }

    /**
     * Each child with an action has it attached to that child and then executed, in child order.
     */
    private fun runChildActions() {
        for (view in children) {
            val lp = view.layoutParams as? LayoutParams ?: continue
            val action = lp.action ?: continue
            action.attach(this, view)
            action.execute()
        }
    }

    /**
     * Returning false for foreign params makes ViewGroup convert them through
     * generateLayoutParams(p) when a child is added.
     */
    override fun checkLayoutParams(p: ViewGroup.LayoutParams?): Boolean {
        return p is LayoutParams
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        var handled = super.onInterceptTouchEvent(ev)
        ev ?: return handled

        when (ev.action) {
            MotionEvent.ACTION_DOWN -> {
                downX = ev.x
                downY = ev.y
                isDragging = false
                activeAction = null
                // Cleared before the lookup so a down outside every action child leaves no active
                // action from an earlier gesture.
                activeAction = findActionAt(ev)
            }

            MotionEvent.ACTION_MOVE -> {
                if (activeAction != null) {
                    // Once dragging, keep intercepting so the remaining events go to this layout's
                    // onTouchEvent.
                    if (isDragging) handled = true
                    else {
                        if (isBeyondTouchSlop(ev)) {
                            isDragging = true
                            // The action's down position is taken from the first move past the
                            // slop, not from the original ACTION_DOWN.
                            activeAction?.recordDown(ev)
                            handled = true
                        }
                    }
                }
            }
        }
        return handled
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // For a 1080x600 layout with 20 px on every side this gives (20,20,1060,580).
        availableArea.set(
            0 + paddingLeft,
            0 + paddingTop,
            measuredWidth - paddingRight,
            measuredHeight - paddingBottom
        )
        // Padding larger than the size gives an empty rect: width 30 with 20+20 padding yields
        // left 20, right 10, so the full measured bounds are used instead.
        if (availableArea.isEmpty) {
            availableArea.set(0, 0, measuredWidth, measuredHeight)
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event is still passed to super, so the base class decides the result.
        event ?: return super.onTouchEvent(event)
        var handled = super.onTouchEvent(event)
        when (event.action) {
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> {
                // The active action's result replaces super's; with no active action, super's
                // result stands.
                handled = activeAction?.onTouch(event) ?: handled
            }
        }
        return handled
    }

    companion object {
        @SuppressLint("CustomViewStyleable")
        class LayoutParams : ConstraintLayout.LayoutParams {
            /**
             * -1 is kept when the attribute is absent, which maps to no action.
             */
            var actionType: Int = -1
            var action: TextEditAction? = null

            constructor(c: Context, attrs: AttributeSet?) : super(c, attrs) {
                val typedArray = c.obtainStyledAttributes(attrs, R.styleable.FlexibleConstraintLayout_Layout)
                actionType = typedArray.getInt(R.styleable.FlexibleConstraintLayout_Layout_text_action_type, -1)
                // If creating the action fails, the error is logged and action stays null; the
                // params stay usable for layout.
                try {
                    action = createAction()
                    // parentTag falls back to an empty string when text_zoom_parent_tag is unset.
                    if (action is ResizeParentAction) {
                        (action as ResizeParentAction).parentTag =
                            typedArray.getString(R.styleable.FlexibleConstraintLayout_Layout_text_zoom_parent_tag)
                                ?: ""
                    }
                } catch (e: Exception) {
                    Timber.e(e, "create view action failed. actionType=${actionType}")
                }
                typedArray.recycle()
            }

            /**
             * Params built in code carry no action, even when the source is one of these params,
             * because only super copies fields.
             */
            constructor(width: Int, height: Int) : super(width, height)
            constructor(source: ViewGroup.LayoutParams) : super(source)

            private fun createAction(): TextEditAction? {
                // 0 maps to click, 1 to drag and 2 to resize; -1, 3 and any other value give no
                // action.
                return when (actionType) {
                    -1 -> {
                        null
                    }

                    0 -> {
                        TextClickAction()
                    }

                    1 -> {
                        TextDragAction()
                    }

                    2 -> {
                        ResizeParentAction()
                    }

                    3 -> {
                        null
                    }

                    else -> {
                        null
                    }
                }
            }
        }
    }
}
