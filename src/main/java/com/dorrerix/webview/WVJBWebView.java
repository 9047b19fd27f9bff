package com.dorrerix.webview;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;

import com.tencent.smtt.sdk.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * 带 JS 桥的 WebView（WebViewJavascriptBridge 协议）：页面加载 iframe wvjbscheme://__BRIDGE_LOADED__
 * 时注入 res/raw/wvjb_bridge.js，页面有消息时 wvjbscheme://__WVJB_QUEUE_MESSAGE__ 取出队列，
 * 交给按名称注册的 handler；handler 的回复经 _handleMessageFromObjC 回到页面。
 * 两个 wvjbscheme 地址由宿主的 WebViewClient 转给 injectJavascriptFile / flushMessageQueue。
 * 回调是 Java 接口，Kotlin 的实现可以按需把参数写成可空或非空。
 */
public class WVJBWebView extends WebView {

    private static final String TAG = "WVJBWebView";

    public interface WVJBResponseCallback {
        void callback(Object data);
    }

    public interface WVJBHandler {
        void request(Object data, WVJBResponseCallback callback);
    }

    private final Map<String, WVJBHandler> messageHandlers = new HashMap<>();

    public WVJBWebView(Context context) {
        super(context);
    }

    public WVJBWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A later handler of the same name replaces the earlier one. */
    public void registerHandler(String handlerName, WVJBHandler handler) {
        messageHandlers.put(handlerName, handler);
    }

    /** Defines window.WebViewJavascriptBridge in the page and runs the page's waiting callbacks. */
    public void injectJavascriptFile() {
        evaluateJavascript(readBridgeScript(), null);
    }

    /** Fetches the page's queued messages and hands each to its handler. */
    public void flushMessageQueue() {
        evaluateJavascript("WebViewJavascriptBridge._fetchQueue();", value -> {
            try {
                // evaluateJavascript hands back the JSON-quoted string that _fetchQueue returned.
                Object queue = new JSONTokener(value).nextValue();
                if (queue instanceof String) {
                    handleMessages((String) queue);
                }
            } catch (JSONException e) {
                Log.e(TAG, "flushMessageQueue: " + value, e);
            }
        });
    }

    private void handleMessages(String messageQueue) throws JSONException {
        JSONArray messages = new JSONArray(messageQueue);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            String handlerName = message.optString("handlerName");
            WVJBHandler handler = messageHandlers.get(handlerName);
            if (handler == null) {
                Log.w(TAG, "No handler for message from JS: " + handlerName);
                continue;
            }
            String callbackId = message.optString("callbackId");
            Object data = message.isNull("data") ? null : message.get("data");
            handler.request(data, responseData -> {
                // A message sent without a JS callback gets no answer.
                if (!callbackId.isEmpty()) {
                    sendResponse(callbackId, responseData);
                }
            });
        }
    }

    private void sendResponse(String callbackId, Object responseData) {
        try {
            JSONObject response = new JSONObject();
            response.put("responseId", callbackId);
            response.put("responseData", responseData == null ? JSONObject.NULL : responseData);
            String script = "WebViewJavascriptBridge._handleMessageFromObjC("
                    + JSONObject.quote(response.toString()) + ");";
            // The page may only be touched on the main thread; handlers may answer from any thread.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                evaluateJavascript(script, null);
            } else {
                post(() -> evaluateJavascript(script, null));
            }
        } catch (JSONException e) {
            Log.e(TAG, "sendResponse", e);
        }
    }

    private String readBridgeScript() {
        try (InputStream in = getResources().openRawResource(R.raw.wvjb_bridge)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException("WebViewJavascriptBridge script missing", e);
        }
    }
}
