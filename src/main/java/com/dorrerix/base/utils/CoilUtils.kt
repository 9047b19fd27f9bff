/*
 * Loads an image URL with Coil and returns it as a Bitmap to a suspending caller, bridging Coil's
 * callback target to a coroutine through suspendCoroutine.
 */
package com.dorrerix.base.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import coil.ImageLoaderBuilder
import coil.request.LoadRequestBuilder
import coil.target.Target
import coil.transform.CircleCropTransformation
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

/**
 * Suspends until Coil delivers a drawable or fails; a fresh ImageLoader is built on every call.
 */
suspend fun loadBitmap(context: Context, url: String, circle: Boolean = false) =
    suspendCoroutine<Bitmap> {
        val loader = ImageLoaderBuilder(context).build()
        val request = LoadRequestBuilder(context)
            .data(url)
            .target(
                object : Target {

                    override fun onSuccess(result: Drawable) {
                        val bitmap = (result as BitmapDrawable).bitmap
                        // Resuming here makes the bitmap the result of loadBitmap; a continuation
                        // may be resumed only once.
                        it.resume(bitmap)
                    }

                    // A failed load resumes the caller with an exception.
                    override fun onError(error: Drawable?) {
                        it.resumeWithException(IllegalStateException("Failed to load $url"))
                    }

                    override fun onStart(placeholder: Drawable?) {
                    }

                }
            )
        // The circle crop is added to the builder before build(), so the request carries it; with
        // circle false the image comes back uncropped.
        if (circle) {
            request.transformations(CircleCropTransformation())
        }
        val req = request.build()
        // execute starts the load, and the coroutine stays suspended until one of the target
        // callbacks resumes it.
        loader.execute(req)
    }
