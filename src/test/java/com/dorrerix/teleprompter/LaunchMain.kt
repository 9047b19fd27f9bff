package com.dorrerix.teleprompter

import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * The start command's run (not a Surefire test: its name matches none of the patterns). Starts the
 * backend stand-in and the app from its launcher intent, taps the texts listed in the system
 * property `launch.tap` (comma-separated, e.g. "同意"; "viewId=text" types into a field, "long:text"
 * presses and holds; a text is also matched against an icon's description, "back" presses back, "restart" starts the app anew) in turn,
 * follows the screens the app opens,
 * then prints the screen it reached and saves a screenshot to `launch.screenshot`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        println("backend: ${AppStarter.startBackend()}")
        // -Dlaunch.start=<activity class> starts that screen directly instead of the launcher
        val intent = System.getProperty("launch.start")?.let {
            android.content.Intent().setClassName(RuntimeEnvironment.getApplication(), it)
        } ?: AppStarter.launcherIntent()
        var activity = AppStarter.follow(AppStarter.start(intent), 1500)
        val screens = mutableListOf(activity)
        val taps = System.getProperty("launch.tap").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }
        for (text in taps) {
            val roots = AppStarter.shownDialogs().mapNotNull { it.window?.decorView } + activity.window.decorView
            if ('=' in text) {
                // "viewId=text" types the text into that field
                val (name, value) = text.split('=', limit = 2)
                val id = activity.resources.getIdentifier(name, "id", activity.packageName)
                val field = roots.firstNotNullOfOrNull { it.findViewById<android.widget.EditText>(id) }
                println("type '$value' into $name: ${if (field == null) "not on screen" else "ok"}")
                field?.setText(value)
                AppStarter.pump(500)
                continue
            }
            when (text) {
                // "back" presses the back key, "restart" closes every screen and starts the app anew
                "back" -> @Suppress("DEPRECATION") activity.onBackPressed()
                "restart" -> {
                    screens.forEach { it.finish() }
                    screens.clear()
                    activity = AppStarter.follow(AppStarter.start(AppStarter.launcherIntent()), 1500)
                    screens += activity
                }
                else -> {
                    // "long:text" presses and holds
                    val long = text.startsWith("long:")
                    val label = text.removePrefix("long:")
                    val view = roots.firstNotNullOfOrNull { onScreen(it, label) }
                        ?: roots.firstNotNullOfOrNull { AppStarter.findText(it, label) }
                    println("tap '$text': ${if (view == null) "not on screen" else "ok"}")
                    // as a finger does: the touch lands on the nearest clickable view around the text
                    var target: android.view.View? = view
                    while (target != null && !(if (long) target.isLongClickable else target.isClickable)) {
                        target = target.parent as? android.view.View
                    }
                    if (long) (target ?: view)?.performLongClick() else (target ?: view)?.performClick()
                }
            }
            while (true) {
                val next = AppStarter.follow(activity, 3000)
                if (next === activity) break
                activity = next
                screens += next
            }
            // a screen that closed shows the one under it again
            while (activity.isFinishing && screens.size > 1) {
                screens.removeAt(screens.size - 1)
                activity = screens.last()
            }
        }
        println("activity: ${activity.javaClass.name}")
        println("texts: ${AppStarter.texts(activity.window.decorView)}")
        AppStarter.shownDialogs().forEach { println("dialog: ${AppStarter.texts(it.window?.decorView)}") }
        val file = File(System.getProperty("launch.screenshot", "target/screenshot.png"))
        AppStarter.screenshot(activity, file)
        println("screenshot: ${file.absolutePath}")
    }
}

/** The view on screen (not on a page scrolled away) that shows [label] as its text or its description. */
private fun onScreen(root: android.view.View, label: String): android.view.View? {
    if (!root.isShown || !root.getGlobalVisibleRect(android.graphics.Rect())) return null
    if ((root as? android.widget.TextView)?.text?.toString() == label || root.contentDescription?.toString() == label) return root
    if (root is android.view.ViewGroup) for (i in 0 until root.childCount) onScreen(root.getChildAt(i), label)?.let { return it }
    return null
}

/**
 * mvn -B -q test-compile exec:java -Dexec.mainClass=com.dorrerix.teleprompter.LaunchMain -Dexec.classpathScope=test
 */
object LaunchMain {
    @JvmStatic
    fun main(args: Array<String>) {
        System.setProperty("robolectric.usePreinstrumentedJars", "false")
        val result = JUnitCore.runClasses(LaunchApp::class.java)
        result.failures.forEach { System.err.println(it.trace) }
        // Robolectric leaves a non-daemon main thread running: without an explicit exit the JVM
        // (and so `mvn exec:java`) never ends
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
