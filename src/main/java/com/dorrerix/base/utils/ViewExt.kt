package com.dorrerix.base.utils

import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat

/*
 * View helpers: visibility, clicks, size, margins and padding. Hidden views are GONE.
 */

fun View.show() {
    visibility = View.VISIBLE
}

fun View.show(visible: Boolean) {
    visibility = if (visible) View.VISIBLE else View.GONE
}

fun View.hide() {
    visibility = View.GONE
}

fun View.gone() = hide()

fun View.visible() = show()

fun View.setVisible(visible: Boolean) = show(visible)

fun View.setVisibleIf(visible: Boolean) = show(visible)

@JvmName("setVisibleIfOn")
fun setVisibleIf(view: View, visible: Boolean) = view.show(visible)

fun View.showIf(visible: Boolean) = show(visible)

fun View.setViewVisible(visible: Boolean) = show(visible)

fun View.showView() = show()

fun View.hideView() = hide()

fun View.makeVisible() = show()

fun View.makeHidden() = hide()

/** Fades the view in from transparent. */
fun View.animateShow(duration: Long = 300) {
    animate().cancel()
    alpha = 0f
    show()
    animate().alpha(1f).setDuration(duration).start()
}

/** Fades the view out and then hides it. */
fun View.animateHide(duration: Long = 300) {
    animate().cancel()
    animate().alpha(0f).setDuration(duration).withEndAction {
        hide()
        alpha = 1f
    }.start()
}

/** A short blink: dims the view and brings it back. */
fun View.flash(duration: Long = 150) {
    animate().cancel()
    animate().alpha(0.3f).setDuration(duration).withEndAction {
        animate().alpha(1f).setDuration(duration).start()
    }.start()
}

fun View.onClick(block: (View) -> Unit) {
    setOnClickListener { block(it) }
}

fun View.click(block: (View) -> Unit) = onClick(block)

fun View.setOnClick(block: (View) -> Unit) = onClick(block)

fun View.setClickListener(block: (View) -> Unit) = onClick(block)

/**
 * A click that runs at most once per [time] ms: a second click within the interval is ignored.
 */
fun View.clickWithTrigger(time: Long = 600, block: (View) -> Unit) {
    var lastClick = 0L
    setOnClickListener {
        val now = SystemClock.elapsedRealtime()
        if (lastClick != 0L && now - lastClick < time) return@setOnClickListener
        lastClick = now
        block(it)
    }
}

object ViewClickUtils {

    fun setClickListener(view: View, block: (View) -> Unit) = view.onClick(block)

    fun setOnClick(view: View, block: (View) -> Unit) = view.onClick(block)
}

object ViewUtils {

    /** Sides left out keep their current padding. */
    fun setPadding(
        view: View,
        left: Int = view.paddingLeft,
        top: Int = view.paddingTop,
        right: Int = view.paddingRight,
        bottom: Int = view.paddingBottom
    ) {
        view.setPadding(left, top, right, bottom)
    }

    fun setTextColorRes(textView: TextView, @ColorRes colorRes: Int) = textView.setTextColorRes(colorRes)
}

private inline fun View.updateMarginParams(block: ViewGroup.MarginLayoutParams.() -> Unit) {
    val params = layoutParams as? ViewGroup.MarginLayoutParams ?: return
    params.block()
    layoutParams = params
}

fun View.setMargins(left: Int, top: Int, right: Int, bottom: Int) {
    updateMarginParams { setMargins(left, top, right, bottom) }
}

/** Sets the top margin only. */
fun View.setMargins(top: Int) = setMarginTopValue(top)

fun View.updateMargins(top: Int) = setMarginTopValue(top)

fun View.setMarginTopValue(top: Int) {
    updateMarginParams { topMargin = top }
}

fun View.setPaddingTop(top: Int) {
    setPadding(paddingLeft, top, paddingRight, paddingBottom)
}

fun View.setPaddingValues(left: Int, top: Int, right: Int, bottom: Int) {
    setPadding(left, top, right, bottom)
}

fun View.setWidth(width: Int) {
    layoutParams = layoutParams?.also { it.width = width } ?: return
}

fun View.setWidth(width: Float) = setWidth(width.toInt())

fun View.setHeight(height: Int) {
    layoutParams = layoutParams?.also { it.height = height } ?: return
}

fun View.setLayoutHeight(height: Int) = setHeight(height)

/** Sets the height to [height], which callers compute as a share of the screen. */
fun View.setHeightRatio(height: Float) = setHeight(height.toInt())

fun View.updateWidth(width: Float) = setWidth(width.toInt())

fun View.updateHeight(height: Float) = setHeight(height.toInt())

/** Caps the height at [maxHeight] once the view has been laid out. */
fun View.limitHeight(maxHeight: Float) {
    addOnLayoutChangeListener { v, _, top, _, bottom, _, _, _, _ ->
        if (bottom - top > maxHeight.toInt()) v.post { v.setHeight(maxHeight.toInt()) }
    }
}

/** Compound drawables by resource id; 0 means none. */
fun TextView.setDrawables(left: Int, top: Int, right: Int, bottom: Int) {
    setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom)
}

fun TextView.setTextColorRes(@ColorRes colorRes: Int) {
    setTextColor(ContextCompat.getColor(context, colorRes))
}

/** Mirrors the view left to right. */
fun View.flipHorizontal() {
    scaleX = -scaleX
}
