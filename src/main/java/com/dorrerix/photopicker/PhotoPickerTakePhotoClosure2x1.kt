package com.dorrerix.photopicker

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes with the first photo only; an empty list throws and leaves the caller suspended.
 */
internal class PhotoPickerTakePhotoClosure2x1(private val continuation: Continuation<String>) : (List<String>) -> Unit {
    override fun invoke(photos: List<String>) {
        continuation.resume(photos[0])
    }
}
