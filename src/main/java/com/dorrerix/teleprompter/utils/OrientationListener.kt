/*
 * Turns raw device angles into a camera-relative rotation and pushes it into OrientationLiveData.
 */
package com.dorrerix.teleprompter.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.OrientationEventListener
import android.view.Surface

class OrientationListener(
    private val liveData: OrientationLiveData,
    private val characteristics: CameraCharacteristics,
    private val context: Context,
    appContext: Context

) : OrientationEventListener(appContext) {
    /**
     * The else branch covers 316..359, 0..45 and the unknown value -1, so all of them map to
     * ROTATION_0; 100, for example, maps to ROTATION_90.
     */
    override fun onOrientationChanged(orientation: Int) {
        // Snap the device orientation to the nearest surface rotation
        val rotation = when (orientation) {
            in 46..135 -> Surface.ROTATION_90
            in 136..225 -> Surface.ROTATION_180
            in 226..315 -> Surface.ROTATION_270
            else -> Surface.ROTATION_0
        }
        val relative = OrientationLiveData.computeRelativeRotation(characteristics, rotation)
        // Only changes are posted, and postValue lets this run from any thread.
        if (relative != liveData.value) liveData.postValue(relative)
    }
}
