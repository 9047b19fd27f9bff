/*
 * Turns the outcome of setting up a capture session into a coroutine result. A configured session
 * resumes the continuation with that session. A failure shows a toast and resumes the continuation
 * with an exception naming the device id.
 */
package com.dorrerix.teleprompter.activity

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.os.Handler
import com.dorrerix.base.utils.toast
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

class CaptureSessionStateCallback(
    private val cont: Continuation<CameraCaptureSession>,
    private val activity: VideoActivity,
    private val device: CameraDevice,
    private val targets: List<*>,
    private val handler: Handler?
) : CameraCaptureSession.StateCallback() {
    override fun onConfigured(session: CameraCaptureSession) = cont.resume(session)
    /** Called when it has failed to be configured as a result of client's request or */
    /** other conditions. */
    override fun onConfigureFailed(session: CameraCaptureSession) {
        activity.toast("摄像头配置失败！")
        val exc = RuntimeException("Camera ${device.id} session configuration failed")
        // The suspended caller rethrows this exception, so session setup fails rather than waiting
        // forever.
        cont.resumeWithException(exc)
    }
}
