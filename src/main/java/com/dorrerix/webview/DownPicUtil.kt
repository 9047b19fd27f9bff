/*
 * Fetches an image with the shared network client and writes it on the client's callback thread;
 * only the listener call moves to the main looper.
 */
package com.dorrerix.webview

import android.os.Environment
import android.os.Handler
import android.os.Looper
import com.dorrerix.network.Network
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response
import timber.log.Timber
import java.io.File
import java.io.IOException

/**
 * 下载网页里的图片到系统图片目录
 */
object DownPicUtil {

    interface DownFinishListener {
        fun getDownPath(s: String)
    }

    /** Downloads [url] into Pictures; the listener gets the file's path on the main thread. */
    fun downPic(url: String, listener: DownFinishListener) {
        Network.client.newCall(Request.Builder().url(url).build()).enqueue(object : Callback {
            // A failed request is only logged; the listener is not called.
            override fun onFailure(call: Call, e: IOException) {
                Timber.e(e, "downPic $url")
            }

            override fun onResponse(call: Call, response: Response) {
                val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                dir.mkdirs()
                // Last path segment without its query, e.g. .../a/b.png?x=1 gives b.png; the time
                // prefix keeps repeated downloads of one name apart.
                val name = url.substringAfterLast('/').substringBefore('?').ifEmpty { "image" }
                val file = File(dir, "${System.currentTimeMillis()}_$name")
                response.body()?.byteStream()?.use { input -> file.outputStream().use { input.copyTo(it) } }
                // Posted so the listener may touch views.
                Handler(Looper.getMainLooper()).post { listener.getDownPath(file.absolutePath) }
            }
        })
    }
}
