/*
 * Robolectric tests for shared UI helpers: click throttling timed by the paused main looper, error
 * handling in launchSafely, the text of the center toast, a null result for a missing privacy-hook
 * setting, and loadBitmap failing on a missing file.
 */
package com.dorrerix.base.utils

import android.os.Looper
import android.view.View
import com.dorrerix.base.hook.PrivacyHookApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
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

        // Advancing the main looper clock by 700 ms passes the 600 ms interval, so the third click
        // counts.
        shadowOf(Looper.getMainLooper()).idleFor(700, TimeUnit.MILLISECONDS)
        view.performClick()
        assertEquals(2, clicks)
    }

    @Test
    fun launchSafelyHandsTheFailureToOnErrorButNotACancellation() = runBlocking {
        // SupervisorJob keeps one failed child from cancelling the scope before the later
        // launches.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val errors = mutableListOf<Throwable>()

        // Both the extension form and the plain-function form are checked, and the messages arrive
        // in launch order.
        scope.launchSafely(onError = { errors += it }) { error("boom") }.join()
        launchSafely(scope, onError = { errors += it }) { throw IllegalStateException("again") }.join()
        assertEquals(listOf("boom", "again"), errors.map { it.message })

        // A cancelled launch must not reach onError, so errors stays at the two earlier failures.
        val job = scope.launchSafely(onError = { errors += it }) { delay(10_000) }
        job.cancel()
        job.join()
        assertEquals(2, errors.size)
        assertTrue(job.isCancelled)
        scope.cancel()
    }

    @Test
    fun centerToastShowsItsTextWhereAToastHasNoDefaultView() {
        RuntimeEnvironment.getApplication().centerToast("已复制")
        assertEquals("已复制", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun privacyHookHandsAMissingSettingOnAsNull() {
        assertNull(PrivacyHookApi.getString(RuntimeEnvironment.getApplication().contentResolver, "no_such_setting"))
    }

    @Test
    fun loadBitmapFailsWhenTheImageCannotBeLoaded() {
        // The load runs on IO while this thread drives the main looper, for up to 100 rounds of a
        // 20 ms sleep and 100 ms of looper time.
        val load = CoroutineScope(Dispatchers.IO).async {
            runCatching { loadBitmap(RuntimeEnvironment.getApplication(), "file:///no/such/image.png") }
        }
        for (i in 0 until 100) if (!load.isCompleted) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS)
        }
        assertTrue(load.isCompleted)
        // runCatching turns the failed load into a Result, so await returns instead of throwing.
        assertTrue(runBlocking { load.await() }.isFailure)
    }
}
