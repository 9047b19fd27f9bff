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
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.media.MediaCodec
import android.media.MediaMetadataRetriever
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import android.util.Size
import android.view.Surface
import android.view.SurfaceView
import android.widget.VideoView
import android.content.ContentProvider
import android.content.ContentValues
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowStatFs
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerResult
import com.k2fsa.sherpa.onnx.OfflineStream
import com.k2fsa.sherpa.onnx.SpeechSegment
import com.k2fsa.sherpa.onnx.Vad
import org.robolectric.shadows.StreamConfigurationMapBuilder

/**
 * The start command's run (not a Surefire test: its name matches none of the patterns). Starts the
 * backend stand-in and the app from its launcher intent, taps the texts listed in the system
 * property `launch.tap` (comma-separated, e.g. "同意"; "viewId=text" types into a field, "long:text"
 * presses and holds; a text is also matched against an icon's description, "#viewId" names a view;
 * "wait:ms" lets time pass, "allow:RECORD_AUDIO" allows a permission, "say:words" has the speech
 * recognizer hear words (and the offline engine, in what is recorded then); services the app starts are run, and windows it adds over other apps are
 * tapped and printed too; "remote:connect" and "remote:command {data}" play a remote page, "back" presses back, "restart" starts the app (or `launch.start`) anew;
 * "page:handler {data}" is a web page calling the app through its bridge, "photo" the album or the camera answering with a picture) in turn,
 * follows the screens the app opens,
 * then prints the screen it reached and saves a screenshot to `launch.screenshot`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(
    shadows = [TestPatternRecorder::class, PersistentSurfaceCodec::class, ProbingMetadataRetriever::class, HearingVad::class, HearingRecognizer::class],
    instrumentedPackages = ["com.k2fsa.sherpa.onnx"]
)
class LaunchApp {
    @Test
    fun launch() {
        println("backend: ${AppStarter.startBackend()}")
        // the device has a back and a front camera (recording 16:9 and 4:3), a media store and free space
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val camera = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(camera).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(camera).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
                StreamConfigurationMapBuilder.newBuilder().addOutputSize(Size(1920, 1080)).addOutputSize(Size(1440, 1080)).build())
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager::class.java)).addCamera(id, camera)
        }
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        ShadowStatFs.registerStats(RuntimeEnvironment.getApplication().filesDir, 1_000_000, 800_000, 800_000)
        // -Dlaunch.start=<activity class> starts that screen directly instead of the launcher
        val intent = System.getProperty("launch.start")?.let {
            android.content.Intent().setClassName(RuntimeEnvironment.getApplication(), it)
        } ?: AppStarter.launcherIntent()
        var activity = AppStarter.follow(AppStarter.start(intent), 1500)
        val screens = mutableListOf(activity)
        // a comma inside {…} belongs to the step's data
        val steps = mutableListOf("")
        for (c in System.getProperty("launch.tap").orEmpty()) {
            if (c == ',' && steps.last().count { it == '{' } == steps.last().count { it == '}' }) steps += "" else steps[steps.size - 1] += c
        }
        val taps = steps.map { it.trim() }.filter { it.isNotEmpty() }
        var listening = false
        var remote: WebSocketClient? = null
        var toasts = 0
        // a toast the last step brought up
        fun printToast() {
            if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) println("toast: ${org.robolectric.shadows.ShadowToast.getTextOfLatestToast()}")
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount()
        }
        for (text in taps) {
            printToast()
            (AppStarter.shownDialogs().mapNotNull { it.window?.decorView } + activity.window.decorView).forEach(::startDevices)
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
                pageCalls(web, "verifyCaptcha", JSONObject().put("ticket", ticket))
                println("page: captcha verified")
                AppStarter.pump(1000)
                // the page closes, showing the login screen again
                while (activity.isFinishing && screens.size > 1) {
                    screens.removeAt(screens.size - 1)
                    activity = screens.last()
                }
                continue
            }
            if (text.startsWith("page:")) {
                // "page:handler {data}": the page calls that handler of the app through its bridge
                val (name, data) = (text.removePrefix("page:").split(' ', limit = 2) + "{}").take(2)
                pageCalls(activity.findViewById(R.id.web_view), name, JSONObject(data))
                AppStarter.pump(1000)
                continue
            }
            if (text == "photo") {
                // "photo": the album the app opened answers with a picture (a red 40 x 30 PNG);
                // the camera writes it to the file the app named (EXTRA_OUTPUT) and answers "done"
                val pick = shadowOf(activity).nextStartedActivityForResult
                val shot = pick.intent.action == MediaStore.ACTION_IMAGE_CAPTURE
                val photo = File(activity.cacheDir, "photo.png")
                (if (shot) activity.contentResolver.openOutputStream(pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)!!)!! else photo.outputStream()).use {
                    Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, if (shot) Intent() else Intent().setData(Uri.fromFile(photo)))
                // the page's answer, once the app has sent one
                val web = shadowOf(activity.findViewById<android.webkit.WebView>(R.id.web_view))
                for (i in 0 until 100) if ("_handleMessageFromObjC" in web.lastEvaluatedJavascript.orEmpty()) break else AppStarter.pump(100)
                println("page got: ${web.lastEvaluatedJavascript}")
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
                // "say:words": the speech recognizer hears the words, and they are in what is recorded now
                spoken = text.removePrefix("say:")
                val recognizer = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer() ?: continue)
                if (!listening) recognizer.triggerOnReadyForSpeech(android.os.Bundle())
                listening = true
                recognizer.triggerOnPartialResults(android.os.Bundle().apply {
                    putStringArrayList(android.speech.SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text.removePrefix("say:")))
                })
                AppStarter.pump(300)
                continue
            }
            when (text) {
                // "back" presses the back key, "restart" closes every screen and starts the app (or launch.start) anew
                "back" -> @Suppress("DEPRECATION") (AppStarter.shownDialogs().lastOrNull()?.onBackPressed() ?: activity.onBackPressed())
                "restart" -> {
                    screens.forEach { it.finish() }
                    screens.clear()
                    activity = AppStarter.follow(AppStarter.start(Intent(intent)), 1500)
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
                activity.window.decorView.let(::startDevices)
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
        printToast()
        activity.findViewById<android.webkit.WebView?>(R.id.web_view)?.let { shadowOf(it) }?.let { web ->
            println("page loaded: ${web.lastLoadedUrl}")
            web.lastEvaluatedJavascript?.takeIf { "_handleMessageFromObjC" in it }?.let { println("page got: $it") }
        }
        shadowOf(activity).lastRequestedPermission?.let { println("permissions asked: ${it.requestedPermissions.toList()}") }
        overlays().forEach { println("overlay window: ${AppStarter.texts(it)}, scrolled ${scrolled(it)} px") }
        val file = File(System.getProperty("launch.screenshot", "target/screenshot.png"))
        AppStarter.screenshot(activity, file)
        println("screenshot: ${file.absolutePath}")
    }
}

/** The page in [web] calls the app's [handler] through its bridge. */
private fun pageCalls(web: android.webkit.WebView, handler: String, data: JSONObject) {
    shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, "wvjbscheme://__WVJB_QUEUE_MESSAGE__")
    shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue(JSONObject.quote(JSONArray().put(
        JSONObject().put("handlerName", handler).put("data", data).put("callbackId", "launch")).toString()))
}

/** The device's media store: each saved item is a file in a folder of its own. */
class MediaStoreProvider : ContentProvider() {
    private val folder get() = File(context!!.cacheDir, "media-store").apply { mkdirs() }
    override fun onCreate() = true
    override fun insert(uri: Uri, values: ContentValues?): Uri =
        Uri.withAppendedPath(uri, "${folder.list()!!.size + 1}").also { File(folder, it.lastPathSegment!!).createNewFile() }
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(folder, uri.lastPathSegment!!), ParcelFileDescriptor.parseMode(mode))
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        println("media store: $uri holds ${File(folder, uri.lastPathSegment!!).length()} bytes")
        return 1
    }
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = if (File(folder, uri.lastPathSegment!!).delete()) 1 else 0
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): android.database.Cursor? = null
    override fun getType(uri: Uri): String? = null
}

/** The words last said aloud, which the offline speech engine hears in a recording. */
internal var spoken = ""

/**
 * The offline engine's voice detector: finds the spoken words in the first two seconds of sound,
 * or in all of it when the sound ends (is flushed) before two seconds.
 */
@Implements(Vad::class)
class HearingVad {
    private var samples = 0
    private var found = false

    @Implementation
    fun acceptWaveform(chunk: FloatArray) {
        samples += chunk.size
        if (spoken.isNotEmpty() && samples >= 32000 && samples - chunk.size < 32000) found = true
    }

    @Implementation
    fun empty() = !found

    @Implementation
    fun front() = SpeechSegment(0, FloatArray(samples))

    @Implementation
    fun pop() { found = false }

    @Implementation
    fun flush() { if (spoken.isNotEmpty() && samples < 32000) found = true }

    @Implementation
    fun reset() { samples = 0; found = false }
}

/** The offline engine: hears the spoken words, a token a character, over two seconds. */
@Implements(OfflineRecognizer::class)
class HearingRecognizer {
    @Implementation
    fun getResult(stream: OfflineStream): OfflineRecognizerResult {
        val tokens = "$spoken。".map { it.toString() }.toTypedArray()
        return OfflineRecognizerResult("$spoken。", tokens, FloatArray(tokens.size) { 2f * it / tokens.size })
    }
}

/** The camera's recorder: on stop it leaves a test-pattern video as long as the recording was. */
@Implements(MediaRecorder::class)
class TestPatternRecorder : ShadowMediaRecorder() {
    private var started = 0L

    @Implementation
    public override fun start() {
        super.start()
        started = System.currentTimeMillis()
    }

    @Implementation
    public override fun stop() {
        super.stop()
        ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=size=180x320:rate=15",
            "-f", "lavfi", "-i", "sine=frequency=440", "-t", "${(System.currentTimeMillis() - started) / 1000.0}",
            "-c:v", "libx264", "-c:a", "aac", "-shortest", outputPath).inheritIO().start().waitFor()
        println("camera recorded: $outputPath")
    }
}

/** The media codecs: a persistent input surface, which a recorder can record from, as a device gives. */
@Implements(MediaCodec::class)
class PersistentSurfaceCodec : ShadowMediaCodec() {
    companion object {
        @Implementation
        @JvmStatic
        fun createPersistentInputSurface(): Surface = Class.forName("android.media.MediaCodec\$PersistentSurface")
            .getDeclaredConstructor().apply { isAccessible = true }.newInstance() as Surface
    }
}

/** A video's length, width and height, read from the file as the device's media framework would. */
private fun probe(path: String): Map<String, String> =
    ProcessBuilder("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries", "stream=width,height:format=duration",
        "-of", "default=nw=1", path).start().inputStream.reader().readLines()
        .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

/** The media framework's reader of a video's metadata, answering from the file itself. */
@Implements(MediaMetadataRetriever::class)
class ProbingMetadataRetriever : ShadowMediaMetadataRetriever() {
    @Implementation
    public override fun setDataSource(path: String) {
        val found = probe(path)
        found["width"]?.let { addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, it) }
        found["height"]?.let { addMetadata(path, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, it) }
        found["duration"]?.toDoubleOrNull()?.let { addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "${(it * 1000).toLong()}") }
        super.setDataSource(path)
    }
}

private val started = mutableSetOf<Pair<android.view.View, String?>>()

/** What a device brings up on its own: a preview surface on screen is created, a video given to a player is prepared. */
private fun startDevices(view: android.view.View) {
    if (view is VideoView && view.isShown && shadowOf(view).videoPath != null && started.add(view to shadowOf(view).videoPath)) {
        shadowOf(view).setDuration(probe(shadowOf(view).videoPath)["duration"]?.toDoubleOrNull()?.times(1000)?.toInt() ?: 0)
        shadowOf(view).onPreparedListener?.onPrepared(null)
        println("video prepared: ${shadowOf(view).videoPath}")
    } else if (view is SurfaceView && view !is VideoView && view.isShown && started.add(view to null)) {
        val holder = shadowOf(view).fakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
    }
    if (view is android.view.ViewGroup) for (i in 0 until view.childCount) startDevices(view.getChildAt(i))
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
