package com.dorrerix.teleprompter

import com.dorrerix.server.BackendServer
import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import android.app.ActivityManager
import android.app.Service
import android.content.ComponentName
import android.view.WindowManager
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSpeechRecognizer
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URI
import kotlin.system.exitProcess

/**
 * The start command's run (not a Surefire test: its name matches none of the patterns). Starts the
 * backend stand-in and the app from its launcher intent, taps the texts listed in the system
 * property `launch.tap` (comma-separated, e.g. "同意"; "viewId=text" types into a field, "long:text"
 * presses and holds; a text is also matched against an icon's description, "#viewId" names a view;
 * "wait:ms" lets time pass, "allow:RECORD_AUDIO" allows a permission, "say:words" has the speech
 * recognizer hear words; services the app starts are run, and windows it adds over other apps are
 * tapped and printed too; "remote:connect" and "remote:command {data}" play a remote page, "back" presses back, "restart" starts the app anew) in turn,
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
        var listening = false
        var remote: WebSocketClient? = null
        for (text in taps) {
            val roots = AppStarter.shownDialogs().mapNotNull { it.window?.decorView } + overlays() + activity.window.decorView
            if (text == "page:完成验证") {
                // Robolectric's web view runs no script: this does what the captcha page's
                // 完成验证 button does, verifying at the page's server and handing the ticket over
                val web = activity.findViewById<android.webkit.WebView>(R.id.web_view)
                val page = android.net.Uri.parse(shadowOf(web).lastLoadedUrl)
                val verify = java.net.URL("${page.scheme}://${page.authority}/captcha/verify").openConnection() as java.net.HttpURLConnection
                verify.requestMethod = "POST"
                verify.doOutput = true
                verify.setRequestProperty("Content-Type", "application/json")
                verify.outputStream.use { it.write(JSONObject().put("captchaId", page.getQueryParameter("captchaId")).toString().toByteArray()) }
                val ticket = JSONObject(verify.inputStream.reader().readText()).getJSONObject("data").getString("ticket")
                shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__")
                shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray().put(
                    JSONObject().put("handlerName", "verifyCaptcha").put("data", JSONObject().put("ticket", ticket))).toString()))
                println("page: captcha verified")
                AppStarter.pump(1000)
                // the page closes, showing the login screen again
                while (activity.isFinishing && screens.size > 1) {
                    screens.removeAt(screens.size - 1)
                    activity = screens.last()
                }
                continue
            }
            if (text.startsWith("remote:")) {
                // "remote:connect" connects a remote page to the address the remote tab shows;
                // "remote:command {data}" sends it a command (the README's remote protocol)
                val command = text.removePrefix("remote:")
                if (command == "connect") {
                    val link = roots.firstNotNullOfOrNull { it.findViewById<android.widget.TextView>(R.id.tvLink) }?.text.toString()
                    val port = android.net.Uri.parse(android.net.Uri.parse(link).getQueryParameter("address")).port
                    remote = object : WebSocketClient(URI("ws://127.0.0.1:$port/service")) {
                        override fun onOpen(handshake: ServerHandshake) = println("remote connected to port $port")
                        override fun onMessage(message: String) = println("remote got: ${message.take(160)}")
                        override fun onClose(code: Int, reason: String?, byServer: Boolean) = println("remote closed")
                        override fun onError(ex: Exception) = println("remote error: $ex")
                    }.apply { connectBlocking() }
                } else {
                    val (name, data) = (command.split(' ', limit = 2) + "null").take(2)
                    remote?.send("""{"command":"$name","cid":"launch","data":$data}""")
                }
                AppStarter.pump(1000)
                continue
            }
            if ('=' in text) {
                // "viewId=text" types the text into that field
                val (name, typed) = text.split('=', limit = 2)
                // "etCode=@sms:PHONE" types the code the backend stand-in sent to that phone
                val value = if (typed.startsWith("@sms:")) BackendServer.lastSmsCode(typed.removePrefix("@sms:")).orEmpty() else typed
                val id = activity.resources.getIdentifier(name, "id", activity.packageName)
                val field = roots.firstNotNullOfOrNull { it.findViewById<android.widget.EditText>(id) }
                println("type '$value' into $name: ${if (field == null) "not on screen" else "ok"}")
                field?.setText(value)
                AppStarter.pump(500)
                continue
            }
            if (text.startsWith("wait:")) {
                // "wait:ms" lets time pass
                AppStarter.pump(text.removePrefix("wait:").toLong())
                continue
            }
            if (text.startsWith("allow:")) {
                // "allow:RECORD_AUDIO": the user allows that permission
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission." + text.removePrefix("allow:"))
                if (text == "allow:SYSTEM_ALERT_WINDOW") ShadowSettings.setCanDrawOverlays(true)
                continue
            }
            if (text.startsWith("say:")) {
                // "say:words": the speech recognizer hears the words
                val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
                if (!listening) recognizer.triggerOnReadyForSpeech(android.os.Bundle())
                listening = true
                recognizer.triggerOnPartialResults(android.os.Bundle().apply {
                    putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text.removePrefix("say:")))
                })
                AppStarter.pump(300)
                continue
            }
            when (text) {
                // "back" presses the back key, "restart" closes every screen and starts the app anew
                "back" -> @Suppress("DEPRECATION") (AppStarter.shownDialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed())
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
                    val view = roots.firstNotNullOfOrNull { onScreen(it, label, true) }
                        ?: roots.firstNotNullOfOrNull { onScreen(it, label, false) }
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
                runServices()
                val next = AppStarter.follow(activity, 3000)
                if (next === activity) break
                activity = next
                screens += next
            }
            // a screen that closed shows the one under it again, which comes back to the front
            while (activity.isFinishing && screens.size > 1) {
                screens.removeAt(screens.size - 1)
                activity = screens.last()
                if (!activity.isFinishing) AppStarter.controllers[activity]?.pause()?.resume()
            }
        }
        println("activity: ${activity.javaClass.name}")
        println("texts: ${AppStarter.texts(activity.window.decorView)}")
        AppStarter.shownDialogs().forEach { println("dialog: ${AppStarter.texts(it.window?.decorView)}") }
        org.robolectric.shadows.ShadowToast.getTextOfLatestToast()?.let { println("last toast: $it") }
        overlays().forEach { println("overlay window: ${AppStarter.texts(it)}, scrolled ${scrolled(it)} px") }
        val file = File(System.getProperty("launch.screenshot", "target/screenshot.png"))
        AppStarter.screenshot(activity, file)
        println("screenshot: ${file.absolutePath}")
    }
}

private val services = mutableMapOf<String, ServiceController<out Service>>()

/** Runs the services the app started, and ends those it stopped, as the system would. */
private fun runServices() {
    val app = RuntimeEnvironment.getApplication()
    while (true) {
        val intent = shadowOf(app).nextStartedService ?: break
        val name = intent.component?.className ?: continue
        @Suppress("UNCHECKED_CAST")
        services.getOrPut(name) { Robolectric.buildService(Class.forName(name) as Class<out Service>, intent).create() }
            .withIntent(intent).startCommand(0, 1)
        println("service started: $name")
    }
    while (true) {
        val intent = shadowOf(app).nextStoppedService ?: break
        services.remove(intent.component?.className)?.destroy()
        println("service stopped: ${intent.component?.className}")
    }
    shadowOf(app.getSystemService(ActivityManager::class.java)).setServices(services.keys.map {
        ActivityManager.RunningServiceInfo().apply { service = ComponentName(app.packageName, it) }
    })
}

/** How far the text shown under [view] has scrolled (the largest scroll of a view in it). */
private fun scrolled(view: android.view.View): Int =
    if (!view.isShown) 0
    else maxOf(view.scrollY, (view as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).maxOfOrNull { scrolled(g.getChildAt(it)) } } ?: 0)

/** The windows added over other apps (a floating window). */
private fun overlays(): List<android.view.View> =
    Shadow.extract<ShadowWindowManagerImpl>(RuntimeEnvironment.getApplication().getSystemService(WindowManager::class.java)).views
        .filter { (it.layoutParams as? WindowManager.LayoutParams)?.type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

/** The view on screen (not on a page scrolled away) that shows [label] as its text or its description. */
private fun onScreen(root: android.view.View, label: String, inView: Boolean): android.view.View? {
    if (!root.isShown || (inView && !root.getGlobalVisibleRect(android.graphics.Rect()))) return null
    if ((root as? android.widget.TextView)?.text?.toString() == label || root.contentDescription?.toString() == label) return root
    // "#viewId" names a view by its id
    if (label.startsWith("#") && root.id != android.view.View.NO_ID &&
        runCatching { root.resources.getResourceEntryName(root.id) }.getOrNull() == label.drop(1)) return root
    if (root is android.view.ViewGroup) for (i in 0 until root.childCount) onScreen(root.getChildAt(i), label, inView)?.let { return it }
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
