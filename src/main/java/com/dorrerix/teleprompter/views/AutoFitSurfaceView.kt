/*
 * Scales a SurfaceView so its content shows at a chosen width-to-height ratio. The measured size
 * is kept, and the overflow on one axis is cropped around the view's pivot.
 */
package com.dorrerix.teleprompter.views

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView

/**
 * A SurfaceView that can be adjusted to a specified aspect ratio and
 * performs center-crop transformation of input frames.
 */
class AutoFitSurfaceView @JvmOverloads constructor(context: Context,
                      attrs: AttributeSet? = null,
                      defStyle: Int = 0) : SurfaceView(context, attrs, defStyle) {


    /**
     * Width divided by height. 0 turns scaling off. Setting it does not remeasure; the value
     * applies on the next onMeasure.
     */
    var targetAspectRatio = 0f

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val outW = MeasureSpec.getSize(widthMeasureSpec)
        val outH = MeasureSpec.getSize(heightMeasureSpec)
        val srcAspectRatio = outW.toFloat() / outH
        var scaleX = 1f
        var scaleY = 1f

        // With 1080x1920, the source ratio is 0.5625. For a target of 0.75 this takes the else
        // branch: scaleX = 0.75/0.5625 ≈ 1.333, giving a drawn width of 1440 over 1920, which is
        // 0.75. When the target is 0, the scale values set earlier are left as they are.
        if (targetAspectRatio != 0f) {
            if (srcAspectRatio >= targetAspectRatio) {
                scaleY = srcAspectRatio / targetAspectRatio
            } else {
                scaleX = targetAspectRatio / srcAspectRatio
            }
            this.scaleX = scaleX
            this.scaleY = scaleY
        }
        Log.d(TAG, "preview outW:$outW outH:$outH $scaleX $scaleY")
    }

    companion object {
        private val TAG = AutoFitSurfaceView::class.java.simpleName
    }

}
