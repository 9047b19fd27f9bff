/*
 * A title bar that inflates its own layout, reads XML attributes once in init to set the title
 * text, the left, right and middle images, the background color and a compact mode, and afterwards
 * lets callers attach click handlers. Attributes only decide the starting look. setTitleAndClicks
 * then overwrites the title and wires all four clickable children, while setImgClick attaches a
 * handler to the middle image alone.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import com.dorrerix.teleprompter.R
import com.dorrerix.base.utils.setOnClick
import com.dorrerix.base.utils.show
import com.dorrerix.teleprompter.databinding.TitleLayoutBinding
import com.dorrerix.base.utils.hide

class TitleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : ConstraintLayout(context, attrs, defStyleAttr) {

    private val binding: TitleLayoutBinding

    var middleImg: ImageView
    var ivRight: ImageView

    init {
        // View.inflate with this as root attaches the layout's children to this view and returns
        // this, so bind finds them inside it.
        binding = TitleLayoutBinding.bind(View.inflate(context, R.layout.title_layout, this))
        middleImg = binding.titleImg
        ivRight = binding.ivRight
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleLayout)
        // A missing or empty attribute leaves whatever title text the layout file already holds.
        typedArray.getString(R.styleable.TitleLayout_layoutTitle)?.takeIf {
            it.isNotEmpty()
        }?.let {
            binding.tvTitle.text = it
        }
        //左图标id
        val leftId = typedArray.getResourceId(
            R.styleable.TitleLayout_layoutLeftImg,
            R.drawable.shape_c0000000_25
        )
        binding.ivLeft.setImageResource(leftId)
        // The -1 default fails the > 0 check, so without the attribute the right icon keeps the
        // visibility it has in the layout file.
        typedArray.getResourceId(R.styleable.TitleLayout_layoutRightImg, -1).takeIf { it > 0 }?.let {
            binding.ivRight.show()
            binding.ivRight.setImageResource(it)
        }
        //中间图片
        typedArray.getResourceId(R.styleable.TitleLayout_middleImg, -1).takeIf {
            it > 0
        }?.let {
            binding.titleImg.show()
            binding.titleImg.setImageResource(it)
        }
        //背景颜色
        val backgroundColor =
            typedArray.getColor(R.styleable.TitleLayout_layoutBackground, Color.BLACK)
        setBackgroundColor(backgroundColor)
        //是否缩小显示
        val compact = typedArray.getBoolean(R.styleable.TitleLayout_compact, false)
        // Runs after the image attributes, so compact hides the title, middle image and right icon
        // even when those attributes were set.
        if (compact) {
            binding.tvTitle.hide()
            binding.titleImg.hide()
            //不显示中间标题图片
            binding.ivRight.hide()
            //不显示右边图标
        }
        // Every attribute read has to come before recycle, since the typed array must not be used
        // after it.
        typedArray.recycle()
    }

    fun setTitleAndClicks(
        title: String = "",
        leftClick: () -> Unit = {},
        midClick: () -> Unit = {},
        rightClick: () -> Unit = {}
    ) {
        // The empty default clears any title that came from XML.
        binding.tvTitle.text = title
        binding.tvTitle.setOnClick {
            midClick()
        }
        binding.titleImg.setOnClick {
            midClick()
        }
        binding.ivLeft.setOnClick {
            leftClick()
        }
        binding.ivRight.setOnClick {
            rightClick()
        }
    }

    fun setImgClick(click: () -> Unit) {
        binding.titleImg.setOnClick {
            click()
        }
    }
}
