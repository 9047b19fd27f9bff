/*
 * Wraps VideoActivity's recorder property as a mutable property reference that reads and writes it
 * directly.
 */
package com.dorrerix.teleprompter.activity

import android.media.MediaRecorder
import kotlin.jvm.internal.MutablePropertyReference0Impl

class RecorderPropertyReference(private val activity: VideoActivity) : MutablePropertyReference0Impl(
    activity,
    VideoActivity::class.java,
    "recorder",
    "getRecorder()Landroid/media/MediaRecorder;",
    0
) {
    override fun get(): Any? = activity.recorder

    override fun set(value: Any?) {
        // A null or non-MediaRecorder value fails this cast.
        activity.recorder = value as MediaRecorder
    }
}
