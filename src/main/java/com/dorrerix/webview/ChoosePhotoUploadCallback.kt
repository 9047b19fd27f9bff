/*
 * The server's JSON goes on unchanged; a task without a callback drops the result, and the page
 * hears nothing on failure.
 */
package com.dorrerix.webview

import com.dorrerix.sdk.uploader.Uploader
import org.json.JSONObject
import timber.log.Timber

/**
 * 上传结果回给页面：成功时把 {fileUrl, url, uuid} 交给 choosePhoto 的回调，失败只记日志
 */
internal class ChoosePhotoUploadCallback(
	private val task: ChoosePhotoTask
) : Uploader.Callback {

	override fun onSuccess(result: JSONObject) {
		task.callback?.callback(result)
	}

	override fun onFailure(error: Throwable) {
		Timber.e(error, "webviewchoosephoto upload failed")
	}
}
