/*
 * A floating teleprompter panel showing scrollable draft text with control icons. The icons close
 * the window, return to the app, rotate, step back or forward, and open settings. Window actions
 * go to FloatPlayController, and so does the end of a scroll. A quick
 * second tap on the root triggers a double-click action. Touches the position check places inside
 * the draft text are taken by this layout before its children see them.
 */
package com.dorrerix.teleprompter.views

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.dorrerix.teleprompter.R
import com.dorrerix.teleprompter.ui.SplashActivity
import com.dorrerix.teleprompter.views.draft.ScrollableDraftView
import com.dorrerix.base.utils.ViewClickUtils
import app.modules.prompter.config.theme.ColorMode
import com.dorrerix.teleprompter.databinding.FloatingViewBinding
import com.dorrerix.teleprompter.feature.floating.window.FloatPlayController
import app.modules.prompter.utils.analytics.Analytics
import kotlin.math.roundToInt

class FloatingView @JvmOverloads constructor(ctx: Context, attr: AttributeSet? = null, defStyle:Int=0) : ConstraintLayout(ctx, attr, defStyle),
    ScrollableDraftView.ScrollListener {


    /**
     * Starts at 0, so the first tap never counts as a double click.
     */
    private var lastClickTime: Long = 0

    /**
     * Must stay declared above the init block, because property initializers and init blocks run
     * in declaration order and init uses binding.
     */
    var binding: FloatingViewBinding =
        FloatingViewBinding.inflate(LayoutInflater.from(ctx), this)

    /**
     * In light mode the icons are tinted black on the light background. In dark mode their filters
     * are cleared so the drawables' own colors show. The draft text receives the same mode and
     * font color.
     */
    fun  applyMode(mode: ColorMode, fontColor: String){
        val itemIcons = listOf<ImageView>(binding.closeFloating, binding.backToApp, binding.ivRotation, binding.ivBackward, binding.ivSettings, binding.ivForward, binding.ivMore)
        when(mode){
            ColorMode.MODE_LIGHT -> {
                binding.layoutBackground.setBackgroundResource(R.drawable.floating_background_v2)
                itemIcons.forEach { icon ->
                    icon.setColorFilter(ContextCompat.getColor(context, R.color.black))
                }
            }
            ColorMode.MODE_DARK -> {
                binding.layoutBackground.setBackgroundResource(R.drawable.floating_background_dark)
                itemIcons.forEach { icon ->
                    icon.clearColorFilter()
                }
            }
        }
        binding.scrollableDraftText.applyTheme(mode, fontColor)

    }

    init {
        setupWindowSize()
        setupListeners()
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setupListeners() {
        binding.root.setOnClickListener { onRootClick(it) }
        ViewClickUtils.setClickListener(binding.closeFloating, CloseFloatingClick)
        ViewClickUtils.setClickListener(binding.ivRotation, RotationClick)
        ViewClickUtils.setClickListener(binding.ivBackward){
            binding.scrollableDraftText.stepBack()
            Analytics.onEvent(binding.ivForward.context, "float-back")
        }
        ViewClickUtils.setClickListener(binding.ivForward) {
            Analytics.onEvent(it.context, "float-next")
            binding.scrollableDraftText.scrollForward()
        }
        ViewClickUtils.setClickListener(binding.backToApp, BackToAppClick)
        binding.scrollableDraftText.setScrollDraftListener(this)
    }

    private fun onRootClick(view: View) {
        // Two clicks within 300 ms trigger the double-click action
        if (System.currentTimeMillis() - lastClickTime <= 300) {
            FloatPlayController.onDoubleClick()
        } else {
            lastClickTime = System.currentTimeMillis()
        }
    }

    private fun isPointInView(view: View, x: Float, y: Float): Boolean {
        // True when x is at least view.left and below view.right, and y is at least view.top and
        // below view.bottom.
        return (x < view.left || y < view.top || x >= view.right || y >= view.bottom) == false
    }

    /**
     * Stateless listener objects, so no lambda is created per registration.
     */
    private object BackToAppClick: (View) -> Unit {
        override fun invoke(view: View) {
            SplashActivity.relaunchToApp()
        }
    }

    private object CloseFloatingClick: (View) ->  Unit {
        override fun invoke(view: View) {
            FloatPlayController.close(view.context)
        }
    }

    private object RotationClick: (View) ->  Unit {
        override fun invoke(view: View) {
            FloatPlayController.rotate()
        }
    }

    private fun setupWindowSize() {
        setBackgroundColor(Color.TRANSPARENT)
        // Uses the system display metrics, not this context's. 125dp by 75dp becomes 375 by 225 px
        // at density 3.
        minWidth = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            125F,
            Resources.getSystem().displayMetrics
        ).roundToInt()
        minHeight = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            75F,
            Resources.getSystem().displayMetrics
        ).roundToInt()
    }

    override fun onScrollPause() {
        super.onScrollPause()
    }

    /**
     * Reports the end of a scroll to FloatPlayController.
     */
    override fun onScrollFinished() {
        FloatPlayController.onScrollFinished()
    }


    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        ev ?: return false
        val x = ev.x
        val y = ev.y
        val draftView = binding.scrollableDraftText
        // When the check passes, the whole gesture is taken from the children and handled by this
        // layout; otherwise default interception applies.
        return if (isPointInView(draftView, x, y)) {
            true
        } else {
            super.onInterceptTouchEvent(ev)
        }
    }

}
