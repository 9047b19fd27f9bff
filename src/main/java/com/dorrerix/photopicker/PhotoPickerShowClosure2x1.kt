package com.dorrerix.photopicker

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

/**
 * Resumes the suspended caller with the full list of photos it receives.
 */
internal class PhotoPickerShowClosure2x1(private val continuation: Continuation<List<String>>) : (List<String>) -> Unit {
    override fun invoke(photos: List<String>) {
        continuation.resume(photos)
    }
}
