package com.dorrerix.base.utils

import androidx.lifecycle.LifecycleCoroutineScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import timber.log.Timber
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext
import kotlinx.coroutines.launch as launchJobIn

/*
 * Launchers that catch what the block throws: the error is logged and handed to the error
 * callback, and the scope keeps running. Cancellation is not an error and is passed on.
 */

fun CoroutineScope.launchSafe(
    context: CoroutineContext = EmptyCoroutineContext,
    errorAction: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = launchJobIn(context) {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        Timber.e(e)
        errorAction(e)
    }
}

fun CoroutineScope.launchSafely(
    onError: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = launchSafe(errorAction = onError, block = block)

@JvmName("launchSafelyIn")
fun launchSafely(
    scope: CoroutineScope,
    onError: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = scope.launchSafe(errorAction = onError, block = block)

fun CoroutineScope.safeLaunch(
    onError: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = launchSafe(errorAction = onError, block = block)

fun CoroutineScope.launchCatching(
    onError: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = launchSafe(errorAction = onError, block = block)

fun CoroutineScope.launchRequest(
    block: suspend CoroutineScope.() -> Unit,
    onFailed: (Throwable) -> Unit = {}
): Job = launchSafe(errorAction = onFailed, block = block)

fun CoroutineScope.launchCoroutine(block: suspend CoroutineScope.() -> Unit): Job =
    launchSafe(block = block)

fun CoroutineScope.launchTask(block: suspend CoroutineScope.() -> Unit): Job =
    launchSafe(block = block)

fun CoroutineScope.launchJob(block: suspend CoroutineScope.() -> Unit): Job =
    launchSafe(block = block)

/** Shadows kotlinx's launch where it is imported. */
fun LifecycleCoroutineScope.launch(
    onError: (Throwable) -> Unit = {},
    block: suspend CoroutineScope.() -> Unit
): Job = launchSafe(errorAction = onError, block = block)

object CoroutineLauncher {

    /**
     * [onComplete] runs when the block ends without finishing: it failed or was cancelled (the
     * VIP page clears its waiting state and its loading dialog with it).
     */
    fun launch(
        scope: CoroutineScope,
        onComplete: () -> Unit = {},
        block: suspend CoroutineScope.() -> Unit
    ): Job = scope.launchSafe {
        try {
            block()
        } catch (e: Throwable) {
            onComplete()
            throw e
        }
    }
}
