/*
 * When the viewfinder surface is created, this sizes it to the activity's video aspect ratio and,
 * on first initialisation only, queues camera setup.
 */
package com.dorrerix.teleprompter.activity

import android.util.Log
import android.view.SurfaceHolder

class ViewFinderSurfaceCallback(private val activity: VideoActivity, private val isFirstInit: Boolean) : SurfaceHolder.Callback {
    override fun surfaceCreated(holder: SurfaceHolder) {
        activity.viewFinder.setAspectRatio(activity.vWidth,activity.vHeight)
        if (isFirstInit) {
            // Posting runs initializeCamera later on the UI thread instead of inside this
            // callback.
            activity.viewFinder.post {
                activity.initializeCamera()
            }
        }
        Log.d("VideoActivity", "surfaceCreated")
    }

    override fun surfaceChanged(
        holder: SurfaceHolder,
        format: Int,
        width: Int,
        height: Int
    ) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}
}
