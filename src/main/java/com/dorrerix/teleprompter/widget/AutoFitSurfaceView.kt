/*
 * A SurfaceView that keeps a camera preview's proportions by scaling itself after measuring,
 * instead of changing its measured size. setAspectRatio stores the ratio and requests layout, and
 * onMeasure then turns that ratio into scaleX or scaleY.
 */
package com.dorrerix.teleprompter.widget

import android.content.Context
import android.util.AttributeSet
import android.util.Log
import android.view.SurfaceView

class AutoFitSurfaceView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                                   defStyle: Int = 0) : SurfaceView(context, attrs, defStyle) {

    private var cameraAspectRatio = 0f

    /**
     * Stores height/width, fixes the surface buffer to the given size and requests a new layout so
     * that onMeasure applies the scale. A zero or negative size throws IllegalArgumentException.
     */
    fun setAspectRatio(width: Int, height: Int) {
        require(width > 0 && height > 0) { "Size cannot be negative" }

        cameraAspectRatio =  height.toFloat() / width

        holder.setFixedSize(width, height)
        requestLayout()

        Log.d(TAG, "camera inW:$width inH:$height")
    }

    companion object {
        private val TAG = AutoFitSurfaceView::class.java.simpleName
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        val width = MeasureSpec.getSize(widthMeasureSpec)
        val height = MeasureSpec.getSize(heightMeasureSpec)

        var scaleX = 1.0f
        var scaleY = 1.0f

        val ratio = width.toFloat() / height
        // Zero means no ratio has been set yet, so the scale is left untouched. Example:
        // setAspectRatio(1920, 1080) gives 0.5625. A 1080x2340 view has a ratio of about 0.4615,
        // so scaleX becomes about 1.219.
        if (cameraAspectRatio != 0f){
            if (ratio >= cameraAspectRatio){
                scaleY = ratio / cameraAspectRatio
            }else{
                scaleX = cameraAspectRatio / ratio
            }

            setScaleX(scaleX)
            setScaleY(scaleY)
        }

        Log.d(TAG, "preview outW:$width outH:$height $scaleX $scaleY")

    }

}
