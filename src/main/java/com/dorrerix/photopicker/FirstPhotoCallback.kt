/*
 * Resumes a waiting coroutine with the first entry of a delivered photo list.
 */
package com.dorrerix.photopicker

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class FirstPhotoCallback(private val continuation: Continuation<String>) : (List<String>) -> Unit {
    override fun invoke(photos: List<String>) {
        // An empty list throws here and leaves the coroutine unresumed.
        continuation.resume(photos[0])
    }
}
