/*
 * An image view that rounds all four corners to half its width, so a square view is drawn as a
 * circle.
 */
package com.dorrerix.base.utils.widget

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.imageview.ShapeableImageView

class CircleImageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : ShapeableImageView(context, attrs, defStyleAttr) {

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        // The radius comes from the width spec, not the measured width, and height is ignored; for
        // example, a spec size of 200 px gives a radius of 100f.
        val radius = MeasureSpec.getSize(widthMeasureSpec) / 2f

        shapeAppearanceModel = shapeAppearanceModel.toBuilder()
            .setAllCornerSizes(radius)
            .build()
    }
}
