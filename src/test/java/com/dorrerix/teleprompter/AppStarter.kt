package com.dorrerix.teleprompter

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.dorrerix.network.NetworkHost
import com.dorrerix.server.BackendServer
import org.greenrobot.eventbus.EventBus
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.time.Duration

/**
 * Runs the app under Robolectric as a user would: from the launcher intent, with the backend
 * stand-in, letting the main looper (and the real time the network needs) pass, and following
 * the screens the app starts.
 */
object AppStarter {

    /** Starts the backend stand-in and points the app at it. */
    fun startBackend(): String {
        forgetEarlierApplication()
        val url = BackendServer.start()
        NetworkHost.BASE_HOST = url
        return url
    }

    /**
     * Robolectric makes a new Application for each test, but AndroidViewModelFactory keeps the
     * first one it was given in a static field: forgotten here, so that view models get this
     * test's application (and the screens they start are seen). So does EventBus its subscribers:
     * an earlier test's screens, never destroyed, would still take this test's events.
     */
    fun forgetEarlierApplication() {
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
    }

    fun launcherIntent(): Intent {
        val app = RuntimeEnvironment.getApplication()
        return app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: throw IllegalStateException("no launcher activity")
    }

    /** The controller of each screen started here, to drive its lifecycle later. */
    val controllers = mutableMapOf<Activity, ActivityController<out Activity>>()

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers[controller.get()] = controller
        return controller.get()
    }

    /** Lets [millis] of time pass on the main looper, together with real time for other threads. */
    fun pump(millis: Long = 300) {
        val looper = shadowOf(Looper.getMainLooper())
        var left = millis
        while (left > 0) {
            Thread.sleep(10)
            looper.idleFor(Duration.ofMillis(10))
            left -= 10
        }
        looper.idle()
    }

    /**
     * Pumps until [activity] starts another screen (which is then started and returned) or
     * [timeoutMillis] pass (then [activity] is returned).
     */
    fun follow(activity: Activity, timeoutMillis: Long = 5000): Activity {
        var waited = 0L
        while (waited < timeoutMillis) {
            pump(50)
            waited += 50
            val next = shadowOf(activity).nextStartedActivity
                ?: shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
            // a system screen (an intent without a component, e.g. the overlay permission settings) is not followed
            if (next?.component != null) return start(next)
            // but printed, a chooser with what it shares
            if (next != null) println("system screen: $next " +
                next.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)?.let { "$it ${it.extras?.get(Intent.EXTRA_STREAM)}" }.orEmpty())
        }
        return activity
    }

    fun shownDialogs(): List<Dialog> = ShadowDialog.getShownDialogs().filter { it.isShowing }

    /** The texts of the visible text views under [view], in layout order. */
    fun texts(view: View?): List<String> {
        val out = mutableListOf<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && !v.text.isNullOrBlank()) out += v.text.toString()
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        view?.let { walk(it) }
        return out
    }

    fun findText(root: View, text: String): TextView? {
        if (root is TextView && root.text?.toString() == text && root.isShown) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) findText(root.getChildAt(i), text)?.let { return it }
        return null
    }

    /** Draws the activity and, centred on it, each dialog shown over it into a PNG. */
    fun screenshot(activity: Activity, file: File) {
        val decor = activity.window.decorView
        val width = decor.width.coerceAtLeast(1)
        val height = decor.height.coerceAtLeast(1)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        decor.draw(canvas)
        for (dialog in shownDialogs()) {
            val view = dialog.window?.decorView ?: continue
            view.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST)
            )
            view.layout(0, 0, view.measuredWidth, view.measuredHeight)
            canvas.drawColor(0x66000000)
            canvas.save()
            canvas.translate((width - view.measuredWidth) / 2f, (height - view.measuredHeight) / 2f)
            view.draw(canvas)
            canvas.restore()
        }
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
