/*
 * A horizontal, vertically centred settings row inflated from its binding layout, holding an icon,
 * a content text, a hint text and a trailing arrow. XML attributes set the images and texts, can
 * hide the icon or arrow, and give the arrow a square size. A tap on any of these parts or on the
 * row itself is forwarded to lineClick, which stays null until a caller sets it.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.content.res.Resources
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dorrerix.teleprompter.R

import com.dorrerix.teleprompter.databinding.SettingLineBinding

import com.dorrerix.base.utils.gone
import com.dorrerix.base.utils.updateHeight
import com.dorrerix.base.utils.updateWidth

class SimpleSettingLine @JvmOverloads constructor(
    ctx: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0,

    ) : LinearLayout(ctx, attr, defStyle),
    View.OnClickListener {
    /**
     * Assigned once in init; the view getters below read through it.
     */
    var binding: SettingLineBinding
    /**
     * Receives the tapped view, which may be the icon, the arrow, either text or the row root.
     */
    var lineClick: OnClickListener? = null
    val line: View
        get() = binding.root
    val settingIcon: ImageView
        get() = binding.ivSettingIcon
    val settingContent: TextView
        get() = binding.tvSettingContent
    val settingHint: TextView
        get() = binding.tvSettingHint
    val settingMore: ImageView
        get() = binding.ivSettingMore
    /**
     * System display metrics, used only to turn the 28dp default arrow size into pixels.
     */
    val sysDisplay: DisplayMetrics = Resources.getSystem().displayMetrics

    /**
     * While lineClick is null, taps are still consumed and do nothing.
     */
    override fun onClick(v: View?) {
        lineClick?.onClick(v)
    }

    init {
        // 横向放置图标和文字
        setOrientation(HORIZONTAL)
        // 垂直居中
        gravity = Gravity.CENTER_VERTICAL

        // Inflating with this row as parent adds the layout's views into it.
        binding = SettingLineBinding.inflate(LayoutInflater.from(ctx), this)
        val typedArray = context.obtainStyledAttributes(
            attr,
            R.styleable.SimpleSettingLine,
        )
        val icon = typedArray.getResourceId(R.styleable.SimpleSettingLine_settingLineIcon, 0)
        // getResourceId returns 0 when the attribute is absent, so only a given id replaces the
        // layout's own image.
        if (icon > 0) {
            binding.ivSettingIcon.setImageResource(icon)
        }
        val arrow = typedArray.getResourceId(R.styleable.SimpleSettingLine_settingLineArrow, 0)
        if (arrow > 0) {
            binding.ivSettingMore.setImageResource(arrow)
        }
        val content = typedArray.getString(R.styleable.SimpleSettingLine_settingLineContent)
        // A null or empty attribute leaves the layout's own text in place.
        if (!content.isNullOrEmpty()) {
            binding.tvSettingContent.setText(content)
        }
        val hint = typedArray.getString(R.styleable.SimpleSettingLine_settingLineHint)
        if (!hint.isNullOrEmpty()) {
            binding.tvSettingHint.setText(hint)
        }

        if (typedArray.getBoolean(R.styleable.SimpleSettingLine_settingLineHideArrow, false)) {
            binding.ivSettingMore.gone()
        }
        if (typedArray.getBoolean(R.styleable.SimpleSettingLine_settingLineHideIcon, false)) {
            binding.ivSettingIcon.gone()
        }
        // The arrow-height attribute sets both the width and the height of the arrow image; when
        // it is absent it defaults to 28dp in pixels, e.g. 84 px at density 3.
        val moreWidth = typedArray.getDimension(
            R.styleable.SimpleSettingLine_settingLineArrowHeight,
            TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                28f,
                sysDisplay,
            ),
        )
        binding.ivSettingMore.updateWidth(moreWidth)
        binding.ivSettingMore.updateHeight(moreWidth)
        // Recycled only after the last attribute read.
        typedArray.recycle()
        // Every part routes to onClick, so a tap anywhere in the row reaches lineClick.
        binding.ivSettingIcon.setOnClickListener(this)
        binding.ivSettingMore.setOnClickListener(this)
        binding.tvSettingContent.setOnClickListener(this)
        binding.tvSettingHint.setOnClickListener(this)
        binding.root.setOnClickListener(this)
    }
}
