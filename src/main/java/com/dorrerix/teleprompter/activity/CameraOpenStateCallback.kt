/*
 * Turns the result of opening a camera into the result of a suspended coroutine. A successful open
 * resumes the waiting continuation with the device. An error resumes it with a RuntimeException
 * that carries a readable label. A disconnect only finishes the owning activity.
 */
package com.dorrerix.teleprompter.activity

import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.util.Log
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CameraOpenStateCallback(
    private val cont: CancellableContinuation<CameraDevice>,
    private val activity: VideoActivity,
    private val manager: CameraManager,
    private val cameraId: String,
    private val handler: Handler?
) : CameraDevice.StateCallback() {
    /** Callback invoked right after this device becomes available to use from the client. */
    override fun onOpened(device: CameraDevice) = cont.resume(device)

    /** Callback invoked when this device is for any reason no longer available to be opened. */
    override fun onDisconnected(device: CameraDevice) {
        Log.w("VideoActivity", "Camera $cameraId has been disconnected")
        // Only the activity is finished on this path; the continuation is not resumed here.
        activity.finish()
    }

    override fun onError(device: CameraDevice, error: Int) {
        // Maps the StateCallback error constants to short labels, and any other code becomes
        // "Unknown".
        val msg = when (error) {
            ERROR_CAMERA_DEVICE -> "Fatal (device)"
            ERROR_CAMERA_DISABLED -> "Device policy"
            ERROR_CAMERA_IN_USE -> "Camera in use"
            ERROR_CAMERA_SERVICE -> "Fatal (service)"
            ERROR_MAX_CAMERAS_IN_USE -> "Maximum cameras in use"
            else -> "Unknown"
        }
        val exc = RuntimeException("Camera $cameraId error: ($error) $msg")
        Log.e("VideoActivity", exc.message, exc)
        // The isActive check avoids resuming a continuation that was already resumed or cancelled.
        if (cont.isActive) cont.resumeWithException(exc)
    }
}
