package com.dorrerix.base.utils

import android.os.Looper
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

/**
 * The rules the screens rest on: a throttled click drops a second tap within its interval, and
 * the safe launchers hand a failure to the error callback but not a cancellation.
 */
@RunWith(RobolectricTestRunner::class)
class UiKitRulesTest {

    @Test
    fun throttledClickIgnoresASecondClickWithinTheInterval() {
        val view = View(RuntimeEnvironment.getApplication())
        var clicks = 0
        view.clickWithTrigger(600) { clicks++ }

        view.performClick()
        view.performClick()
        assertEquals(1, clicks)

        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS)
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun launchSafelyHandsTheFailureToOnErrorButNotACancellation() = runBlocking {
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val errors = mutableListOf<Throwable>()

        scope.launchSafely(onError = { errors += it }) { error("boom") }.join()
        launchSafely(scope, onError = { errors += it }) { throw IllegalStateException("again") }.join()
        assertEquals(listOf("boom", "again"), errors.map { it.message })

        val job = scope.launchSafely(onError = { errors += it }) { delay(10_000) }
        job.cancel()
        job.join()
        assertEquals(2, errors.size)
        assertTrue(job.isCancelled)
        scope.cancel()
    }
}
