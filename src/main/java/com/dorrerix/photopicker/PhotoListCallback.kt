/*
 * Resumes a waiting coroutine with the whole delivered photo list, so it can serve as a plain
 * function callback.
 */
package com.dorrerix.photopicker

import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

internal class PhotoListCallback(private val continuation: Continuation<List<String>>) : (List<String>) -> Unit {
    override fun invoke(photos: List<String>) {
        continuation.resume(photos)
    }
}
