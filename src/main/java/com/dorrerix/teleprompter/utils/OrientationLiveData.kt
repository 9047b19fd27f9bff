/*
 * Holds the camera-relative rotation in degrees; the embedded OrientationListener is enabled only
 * while the LiveData has active observers, and it posts new values into it.
 * computeRelativeRotation combines sensor orientation, lens facing and display rotation into one
 * angle.
 */
package com.dorrerix.teleprompter.utils

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.view.Surface
import androidx.lifecycle.MutableLiveData

class OrientationLiveData(context: Context, characteristics: CameraCharacteristics) :
    MutableLiveData<Int>() {

    private val listener = OrientationListener(
        this, characteristics, context, context.applicationContext
    )

    override fun onActive() {
        super.onActive()
        listener.enable()
    }

    override fun onInactive() {
        super.onInactive()
        listener.disable()
    }

    companion object {
        @JvmStatic
        fun computeRelativeRotation(
            characteristics: CameraCharacteristics,
            surfaceRotation: Int
        ): Int {
            // This throws if the characteristics have no sensor orientation.
            val sensorOrientationDegrees =
                characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION)!!

            val sign = if (characteristics.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT) 1 else -1

            val surfaceRotationDegrees = when (surfaceRotation) {
                Surface.ROTATION_0 -> 0
                Surface.ROTATION_90 -> 90
                Surface.ROTATION_180 -> 180
                Surface.ROTATION_270 -> 270
                else -> 0
            }

            // Adding 360 keeps the value non-negative before the modulo; for a back lens with
            // sensor 90 and rotation 90 this gives (90 + 90 + 360) % 360 = 180.
            return (sensorOrientationDegrees - (surfaceRotationDegrees * sign) + 360) % 360
        }
    }
}
