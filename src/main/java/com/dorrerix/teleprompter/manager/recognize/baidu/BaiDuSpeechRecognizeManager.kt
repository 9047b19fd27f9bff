/*
 * Runs a continuous speech recognition engine for a single active caller and passes its events on
 * to that caller. startAudioRecognize first fetches the engine credentials from the server through
 * execute, then builds per-session parameters and starts the engine. Engine callbacks arrive at
 * the overrides below and are sent to the most recently added listener. A one-second timer stops
 * recognition once five minutes pass since the last recorded success. When a session exits, its
 * duration is reported to the server. When the last listener's lifecycle owner is destroyed, the
 * engine and the fetched config are released.
 */
package com.dorrerix.teleprompter.manager.recognize.baidu

import android.Manifest
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

import com.dorrerix.base.utils.MoshiUtils
import com.dorrerix.base.utils.launchSafely
import com.dorrerix.base.utils.showToast
import com.dorrerix.logger.AppLogger
import com.dorrerix.network.ParseDataException
import com.dorrerix.network.ResponseHandler
import com.dorrerix.network.NetworkException
import com.dorrerix.network.NetworkClient
import com.dorrerix.network.ServerException
import com.dorrerix.network.toNetworkError
import com.dorrerix.network.isJSONObject
import com.dorrerix.network.request.ApiCall
import com.dorrerix.network.request.ApiRequest
import com.dorrerix.network.request.PostRequest
import com.dorrerix.network.request.RequestParams
import com.dorrerix.security.SecurityUtil
import com.dorrerix.teleprompter.api.ReportRepository
import com.dorrerix.teleprompter.base.TeleApplication
import com.dorrerix.teleprompter.constant.type.RecognizeType
import com.dorrerix.teleprompter.data.entities.ReportDetailRequest
import com.dorrerix.teleprompter.manager.recognize.RecognizeStateAndResultListener
import com.dorrerix.teleprompter.manager.recognize.baidu.MicrophoneInputStream.MyMicrophoneInputStream
import com.dorrerix.teleprompter.manager.recognize.baidu.listener.StatusRecogListener
import com.dorrerix.teleprompter.utils.AutoCheck
import com.dorrerix.teleprompter.utils.text.splitWords

import com.permissionx.guolindev.PermissionX
import com.squareup.moshi.Types

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.MainScope

import java.io.IOException
import java.util.Timer
import java.util.TimerTask

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.reflect.typeOf
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

import org.json.JSONObject
import timber.log.Timber

/**百度语音识别管理类
 */
object BaiDuSpeechRecognizeManager : StatusRecogListener(),
    DefaultLifecycleObserver {
    /**
     * Created by createClient and reused across sessions; only destroy sets it back to null.
     */
    private var recognizer: MyRecognizer? = null
    /**
     * mutableSetOf keeps insertion order, so last() is the most recently added listener, and
     * adding a listener twice stores it once.
     */
    private var listeners = mutableSetOf<RecognizeStateAndResultListener>()
    /**
     * Also acts as a flag: zero means no session is running, so onAsrExit skips reporting.
     */
    private var startTime = 0L//识别开始的时间点（elapsedRealtime，用于上报时长）
    private var startRecordTime = 0L//识别开始的时间点（系统时间，用于上报详情）
    /**
     * Wall-clock milliseconds, compared against System.currentTimeMillis by the timeout timer.
     */
    private var lastRecognizeTime = 0L//最后一次识别成功的时间
    private var timer: Timer? = null
    /**
     * 5 * 60 * 1000 = 300000 ms.
     */
    private const val timeout =
        5 * 60 * 1000//超时时间，5分钟内没有识别结果则停止识别
    /**
     * Holds appid, key and secret from createClient. Each session copies it, so per-session keys
     * never end up stored here.
     */
    private var paramsMap = mutableMapOf<String, Any>()//语音识别需要的参数
    /**
     * Together with a non-null recognizer, this lets createClient skip the config request.
     */
    private var voiceConfig: BaiduEntity? = null//语音识别需要的参数


    /**
     * Registers this object as the observer, so onDestroy runs for every bound lifecycle.
     */
    fun bindLifecycle(lifecycle: Lifecycle) {
        lifecycle.addObserver(this)
    }

    /**
     * Only owners that also implement the listener interface are removed; other owners are
     * ignored. Removing the last listener calls destroy.
     */
    override fun onDestroy(owner: LifecycleOwner) {
        when (owner) {
            is RecognizeStateAndResultListener -> removeListener(owner)
        }

    }


    /**开始识别
     * @param isFloat 是否是悬浮窗下的语音识别
     */
    suspend fun startAudioRecognize(listener: RecognizeStateAndResultListener, isFloat: Boolean = false) {
        // Stops any running session before the listener and parameters for the new one are set up.
        cancelAudioRecognize()
        addListener(listener)
        // May suspend on the config request. If that request fails, the exception leaves this
        // method before the engine starts.
        createClient()//初始化识别引擎
        // Works on a copy, so keys such as infile do not carry over into later sessions through
        // paramsMap.
        val params = mutableMapOf<String, Any>()
        params.putAll(paramsMap)
        params["pid"] = 15372
        params["accept-audio-volume"] = false // 关闭音量回调
        params["enable.long.speech"] = true//持续识别
        // In float mode, audio comes from the custom input stream instead of the engine's own
        // microphone. The value is "#", then the class's fully qualified name, then
        // ".getInstance()".
        if (isFloat) {
            var transInputClassPath = MyMicrophoneInputStream::class.java.name
            params["infile"] = "#$transInputClassPath.getInstance()" // 由自定义输入流提供音频数据
        }

        // Only messages with what == 100 are handled. Their obj is the AutoCheck, and its message
        // is read while locked on that object.
        val handler = object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                if (msg.what == 100) {
                    val autoCheck = msg.obj as AutoCheck
                    synchronized(autoCheck) {
                        var message = autoCheck.obtainMessage()
                        Timber.d(
                            "testccc $message"
                        )
                    }
                }
            }
        }
        // The check reports back through the handler asynchronously. Its outcome does not stop the
        // engine from starting on the next line.
        val autoCheck = AutoCheck(TeleApplication.instance, handler, false)
        autoCheck.check(params)

        // Does nothing if recognizer is null.
        recognizer?.start(params) //启动识别
        // Also resets lastRecognizeTime, so the five minutes count from here.
        startTimeoutCheck()//启动超时检测
        AppLogger.writeLog("startAudioRecognize:baidu--------------------", true)
    }


    /**创建识别引擎
     */
    private suspend fun createClient() {
        // Both must be present to skip; if either is missing, the config is fetched again and the
        // engine is rebuilt.
        if (recognizer != null && voiceConfig != null) {
            return
        }
        voiceConfig = execute<BaiduEntity>(ApiRequest(RequestParams("/config/voice", emptyMap(), true, false)))
        paramsMap["appid"] = voiceConfig!!.appId
        // key and secret arrive encrypted and are decrypted before being passed to the engine.
        paramsMap["key"] = SecurityUtil.decryptString(voiceConfig!!.appKey)
        paramsMap["secret"] = SecurityUtil.decryptString(voiceConfig!!.secretKey)
        // Releases any recognizer left over when only voiceConfig was missing.
        recognizer?.release()
        // Passes this object as the status listener, so engine events reach the overrides in this
        // object.
        recognizer = MyRecognizer(TeleApplication.instance, this)
    }

    /**执行网络请求，并按返回类型解析响应数据
     */
    @OptIn(ExperimentalStdlibApi::class)
    private suspend inline fun <reified T> execute(request: ApiCall): T =
        suspendCancellableCoroutine { continuation ->
            try {
                // If createCall throws, the outer catch turns the error into a NetworkException.
                val httpCall = request.createCall()
                // The request runs asynchronously, and the callbacks run on OkHttp's thread. Each
                // path resumes the continuation once, either with a value or with an exception.
                httpCall.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        Timber.d("networklog onFailure")
                        continuation.resumeWithException(NetworkException(e.message ?: ""))
                    }

                    override fun onResponse(call: Call, response: Response) {
                        Timber.d("networklog onResponse code: " + response.code())
                        val config = request.config
                        Timber.d("networklog HandleResponseUtil handle code: " + response.code())
                        // Non-2xx codes fail at once, except 500. For example, a 404 becomes
                        // NetworkException(response.message()), while a 500 falls through to body
                        // parsing.
                        if (!response.isSuccessful && response.code() != 500) {
                            response.close()
                            continuation.resumeWithException(NetworkException(response.message()))
                        } else {
                            try {
                                Timber.d("networklog handleResponse response code: " + response.code() + " body: " + response.body())
                                val url = response.request().url()
                                // A missing body is treated as an empty string.
                                var content = response.body()?.string() ?: ""
                                val isAnyType = T::class == Any::class
                                val result: T
                                // An empty body is accepted only when T is Any; any other T gets
                                // the exception below.
                                if (content.isEmpty() && isAnyType) {
                                    result = Any() as T
                                } else {
                                    if (content.isEmpty()) {
                                        throw NetworkException("response 数据为空")
                                    }
                                    // A 500 is still parsed when its body is JSON carrying a
                                    // response code, so the server's own error is passed to
                                    // ResponseHandler; any other 500 body becomes a generic
                                    // ServerException.
                                    if (response.code() == 500) {
                                        if (!content.isJSONObject() || !ResponseHandler.isValidResult(JSONObject(content))) {
                                            throw ServerException("服务器错误", 500)
                                        }
                                        ResponseHandler.checkResult(content, config.showError, url)
                                    } else if (content.isJSONObject()) {
                                        // Non-JSON 2xx bodies skip checkResult and go straight to
                                        // parsing.
                                        ResponseHandler.checkResult(content, config.showError, url)
                                    }
                                    // The encrypted body is a JSON object with sign and data
                                    // fields. The signature is checked before decrypting, and the
                                    // decrypted qzRequestId must equal config.requestId.
                                    if (config.isEncrypted) {
                                        // 加密数据：先验签，再解密并校验请求id
                                        val json = JSONObject(content)
                                        val sign = json.optString("sign")
                                        val securityData = json.optString("data")
                                        if (!SecurityUtil.verifySign(securityData, sign)) {
                                            throw ServerException("服务器错误", 500)
                                        }
                                        val decrypted = JSONObject(SecurityUtil.decryptString(securityData))
                                        if (decrypted.optString("qzRequestId") != config.requestId) {
                                            throw ServerException("服务器错误", 500)
                                        }
                                        val data = decrypted.optString("data")
                                        // For List types, the element class comes from the reified
                                        // type argument. For example, List<String> uses
                                        // String::class.java, and any other element is loaded with
                                        // Class.forName from the type's name.
                                        val parsed: T? = if (T::class == List::class) {
                                            val elementType = typeOf<T>().arguments.first().type
                                            // A star-projected element type yields a null result,
                                            // which becomes ParseDataException below.
                                            if (elementType == null) {
                                                null
                                            } else {
                                                val elementClass = if (elementType.toString() != String::class.qualifiedName)
                                                    Class.forName(elementType.toString()) else String::class.java
                                                MoshiUtils.moshi.adapter<T>(Types.newParameterizedType(List::class.java, elementClass)).fromJson(data)
                                            }
                                        } else {
                                            MoshiUtils.moshi.adapter(T::class.java).fromJson(data)
                                        }
                                        result = parsed ?: throw ParseDataException("moshi fromJson return null json: $data")
                                    } else {
                                        val kClass = T::class
                                        if (kClass == Any::class) {
                                            result = Any() as T
                                        } else if (kClass == List::class) {
                                            // A body of "{}" yields an empty list by parsing "[]".
                                            // A JSON object body is unwrapped to its data field,
                                            // and a JSON array body is parsed as is.
                                            if (content.isNotEmpty() && content != "{}") {
                                                if (content.isJSONObject()) {
                                                    content = JSONObject(content).optString("data")
                                                }
                                                val elementType = typeOf<T>().arguments.first().type
                                                    ?: throw ParseDataException("typeOf return null")
                                                val elementClass = if (elementType.toString() != String::class.qualifiedName)
                                                    Class.forName(elementType.toString()) else String::class.java
                                                result = MoshiUtils.moshi.adapter<T>(Types.newParameterizedType(List::class.java, elementClass)).fromJson(content)
                                                    ?: throw ParseDataException("moshi fromJson return null json: $content")
                                            } else {
                                                val elementType = typeOf<T>().arguments.first().type
                                                    ?: throw ParseDataException("typeOf return null")
                                                val elementClass = if (elementType.toString() != String::class.qualifiedName)
                                                    Class.forName(elementType.toString()) else String::class.java
                                                result = MoshiUtils.moshi.adapter<T>(Types.newParameterizedType(List::class.java, elementClass)).fromJson("[]")
                                                    ?: throw ParseDataException("moshi fromJson return null json: []")
                                            }
                                        } else {
                                            // The body must be a JSON object here, or the
                                            // JSONObject constructor throws and the catch below
                                            // reports the error.
                                            val adapter = MoshiUtils.moshi.adapter(T::class.java)
                                            val json = JSONObject(content)
                                            // Uses the data field when it is present and not null;
                                            // otherwise the whole body is parsed.
                                            val data = if (!json.isNull("data")) json.optString("data") else content
                                            // For String, the raw data text is returned without
                                            // going through Moshi.
                                            result = if (T::class.java == String::class.java) {
                                                data as T
                                            } else {
                                                adapter.fromJson(data)
                                                    ?: throw ParseDataException("moshi fromJson return null content: $content")
                                            }
                                        }
                                    }
                                    Timber.d("okhttp result :" + result)
                                }
                                // Called only when no exception was thrown above; the catch
                                // handles every failure path.
                                continuation.resume(result)
                            } catch (e: Exception) {
                                // Every parse or server error is reported through NetworkClient
                                // and also rethrown to the caller.
                                NetworkClient.reportError(toNetworkError(e))
                                continuation.resumeWithException(e)
                            }
                        }
                    }
                })
                // Cancelling the awaiting coroutine also cancels the HTTP call, unless
                // httpCall.isCanceled reports otherwise.
                continuation.invokeOnCancellation {
                    // The coroutine is cancelled only while it waits, before a result arrives.
                    if (!httpCall.isCanceled) {
                        httpCall.cancel()
                    }
                }
            } catch (e: Exception) {
                continuation.resumeWithException(NetworkException(e.message ?: ""))
            }
        }

    /**
     * Clearing voiceConfig makes the next createClient fetch the config again. The engine is
     * cancelled before it is released.
     */
    private fun destroy() {
        stopCheck()
        voiceConfig = null
        recognizer?.cancel()
        recognizer?.release()
        recognizer = null
    }


    /**取消语音识别
     */
    fun cancelAudioRecognize() {
        // Keeps the engine instance and the listeners, so the next start can reuse them without
        // another config request.
        recognizer?.cancel()
        AppLogger.writeLog("cancelAudioRecognize:baidu--------------------", true)
    }

    /**语音识别权限检测
     */
    suspend fun checkPermission(): Boolean = suspendCancellableCoroutine { continuation ->
        TeleApplication.instance.currentFragmentActivity?.let {
            PermissionX.init(it)
                .permissions(
                    Manifest.permission.RECORD_AUDIO
                )
                .explainReasonBeforeRequest()
                .onExplainRequestReason { scope, deniedList ->
                    scope.showRequestReasonDialog(deniedList, "使用AI跟随语速功能需要开启以下权限，用于音频识别", "好的", "取消")
                }
                .onForwardToSettings { scope, deniedList ->
                    scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启相关权限", "去设置")
                }
                .request { granted, _, _ ->
                    continuation.resume(granted)
                }
        } ?: kotlin.run {
            // With no current activity, no prompt is shown and the result is true.
            continuation.resume(true)
        }
    }


    /*---------------监听-----------*/

    /**添加监听
     * @param listener RecognizeStateAndResultListener
     */
    private fun addListener(listener: RecognizeStateAndResultListener) {
        // Removing first moves an existing listener to the end of the insertion order; callbacks
        // below go to last(), the listener that started the current session.
        listeners.remove(listener)
        listeners.add(listener)
    }

    /**移除监听
     * @param listener RecognizeStateAndResultListener
     */
    private fun removeListener(listener: RecognizeStateAndResultListener) {
        // When the set becomes empty, destroy releases the engine, so the next start fetches the
        // config again.
        listeners.remove(listener)
        if (listeners.isEmpty()) {
            destroy()
        }
    }

    /**识别过程回调
     * 识别就绪，开始录音
     */
    override fun onAsrReady() {
        super.onAsrReady()
        Timber.d(
            "testccc  onAsrReady"
        )
        // last() requires at least one listener to be registered.
        listeners.last().onStartRecord()
        // Timing starts when the engine is ready, not when start was called, so the reported
        // duration excludes setup time.
        startTime = getTime()//开启计时
        startRecordTime = System.currentTimeMillis()
    }

    override fun onAsrEnd() {
        super.onAsrEnd()
        Timber.d(
            "testccc  onAsrEnd"
        )
    }

    /**识别结束回调
     */
    override fun onAsrExit() {
        super.onAsrExit()
        Timber.d(
            "testccc  onAsrExit"
        )
        // Stops the timeout timer so it cannot fire after the session has ended.
        stopCheck()
        // lastOrNull is used because the listener may already have been removed when the engine
        // exits.
        listeners.lastOrNull()?.onStopRecord()
        // Skips reporting when onAsrReady never ran for this session or the duration was already
        // reported.
        if (startTime <= 0) {
            return
        }
        // In milliseconds. For example, ready at 10000 and exit at 70000 gives a useTime of 60000.
        val useTime = getTime() - startTime
        startTime = 0//结束计时
        // Captured before the reset, because the coroutine runs after startRecordTime is set back
        // to 0.
        val sessionStartTime = startRecordTime
        startRecordTime = 0L

        // Two reports run in order: first the duration, then the detail. The detail's endTime is
        // taken after the first request finishes, so its duration can be larger than useTime.
        GlobalScope.launchSafely {
            execute<Any>(PostRequest(RequestParams("/user/report", mapOf("duration" to useTime), true, false)))
            val endTime = System.currentTimeMillis()
            val request = ReportDetailRequest(
                startTime = sessionStartTime,
                endTime = endTime,
                duration = (endTime - sessionStartTime),
                model = RecognizeType.Baidu.value
            )
            ReportRepository.reportDetail(request)
        }

    }

    /**平台返回的最终结果
     */
    override fun onAsrFinalResult(results: Array<out String>?, recogResult: RecogResult?) {
        super.onAsrFinalResult(results, recogResult)
        // Only the first word of the first candidate is used. It is skipped when it equals the
        // latest partial word, so "hello" arriving as a partial and then as the final result is
        // delivered once.
        results?.takeIf { it.isNotEmpty() }?.let {
            it[0]?.let {
                val words = it.splitWords()
                words?.firstOrNull()?.let { word ->
                    if (word != lastWord) {
                        listeners.last().result(word)
                    }
                }
            }
        }
    }

    override fun onAsrLongFinish() {
        super.onAsrLongFinish()
        Timber.d(
            "testccc  onAsrLongFinish"
        )
    }

    /**
     * The first word of the most recent partial result. Only onAsrPartialResult sets it.
     */
    private var lastWord = ""

    override fun onAsrPartialResult(results: Array<out String>?, recogResult: RecogResult?) {
        super.onAsrPartialResult(results, recogResult)
        results?.takeIf { it.isNotEmpty() }?.let {
            it[0]?.let {
                val words = it.splitWords()
                words?.firstOrNull()?.let { word ->
                    lastWord = word
                    // Every partial result is forwarded, even when the same word repeats.
                    listeners.last().result(word)
                }
            }
        }

    }

    /*---------------时间统计-----------*/
    private fun getTime(): Long {
        // Monotonic clock, so changes to the system clock do not affect durations; the timeout
        // uses wall-clock time instead.
        return SystemClock.elapsedRealtime()
    }


    /*------------------------超时检测-------------*/
    /**
     * 启动5分钟超时
     */
    private fun startTimeoutCheck() {
        // Cancels any earlier timer, so only one check task runs at a time.
        stopCheck()
        recognizeSuccess()
        // Runs on the Timer's own thread, first after 1 s and then every 1 s. The task does not
        // cancel itself, so it keeps calling onTimeoutExit each second until stopCheck runs, for
        // example from onAsrExit.
        timer = Timer().also { timer ->
            timer.schedule(object : TimerTask() {
                override fun run() {
                    if (System.currentTimeMillis() - lastRecognizeTime > timeout) {
                        recognizer?.stop()
                        //通知超时退出
                        listeners.lastOrNull()?.onTimeoutExit()
                    }
                }
            }, 1000, 1000)
        }
    }

    /**
     * 关闭定时器
     */
    private fun stopCheck() {
        // A cancelled Timer cannot be reused, so the reference is dropped and startTimeoutCheck
        // creates a new one.
        timer?.cancel()
        timer = null
    }

    /**记录最后一次识别成功的时间
     */
    fun recognizeSuccess() {
        // Public, so callers can postpone the timeout. Called at time t, the stop happens in the
        // first one-second check after t + 300000 ms.
        lastRecognizeTime = System.currentTimeMillis()
    }

    private fun toast(text: String) {
        // Runs the toast on the main dispatcher, so it can be called from the engine or timer
        // threads.
        MainScope().launchSafely {
            showToast(TeleApplication.instance, text)
        }
    }

}
