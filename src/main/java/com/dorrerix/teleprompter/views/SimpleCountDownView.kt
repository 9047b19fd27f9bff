/*
 * A horizontal row inflated from the count-down layout; its only behaviour is showing timePassed
 * as text formatted by TimeFormatter.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout

import com.dorrerix.teleprompter.databinding.CountDownBinding
import common.modules.app.util.TimeFormatter

class SimpleCountDownView @JvmOverloads constructor(
    ctx: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,
) : LinearLayout(ctx, attr, defStyle) {
    private val binding: CountDownBinding =
        CountDownBinding.inflate(LayoutInflater.from(ctx), this)

    init {
        // 横向放置图标和文字
        orientation = HORIZONTAL
    }

    /**
     * Each call replaces the text; the unit and format are TimeFormatter.formatTime's.
     */
    fun setTimePassed(timePassed: Int) {
        binding.tvTime.text= TimeFormatter.formatTime(timePassed)
    }
}
