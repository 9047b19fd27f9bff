/*
 * Lets the web page pick a photo and upload it. invoke suspends on the photo picker, then wraps
 * the chosen file as an image upload with its name and a MIME type parsed from its path. It
 * enqueues the upload to the debug or release signing endpoint, as BaseValue.isHostDebug decides.
 * The result goes to a ChoosePhotoUploadCallback that receives this task, which gives it manager
 * and callback.
 */
package com.dorrerix.webview

import android.net.Uri

import com.dorrerix.base.BaseValue
import com.dorrerix.base.utils.MultipartHttpEntity
import com.dorrerix.photopicker.PhotoPicker
import com.dorrerix.sdk.uploader.Request
import com.dorrerix.sdk.uploader.UploadFile
import com.dorrerix.sdk.uploader.Uploader

import java.io.File

import kotlinx.coroutines.CoroutineScope

import timber.log.Timber

/**
 * 选择相片
 */
internal class ChoosePhotoTask(
	val manager: WebViewManager,
	val callback: WVJBWebView.WVJBResponseCallback?
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		val photoPath = PhotoPicker.pick(manager.activity)
		val file = File(photoPath)
		Timber.d("webviewchoosephoto: ${file.name}")
		val uploadFile = UploadFile.Builder.newImage(file, "feedback_img", 0, 0)
			.setFileName(file.name)
			.setMimeType(MultipartHttpEntity.parseContentType(file.path))
			.build()

		// The app name is used twice: in qz-package, as name_android:channel:version, and in
		// qz-client, as deviceId_name_android.
		val packageName = BaseValue.appName
		val path = if (BaseValue.isHostDebug()) {
			"https://base-d.uploads.example/oss/sign/once"
		} else {
			"https://base.uploads.example/oss/sign/once"
		}
		// The headers identify the token, app package with channel and version, device, language
		// and time zone; missing settings are sent as empty strings. The result is handled by
		// ChoosePhotoUploadCallback.
		Uploader.enqueue(
			Request.Builder(
				Uri.parse(path),
				uploadFile,
				1
			)
				.addHeader("qz-token", BaseValue.token)
				.addHeader("qz-package", "${packageName}_android:${BaseValue.get(BaseValue.KEY_CHANNEL, "")}:${BaseValue.get(BaseValue.KEY_VERSION, "")}")
				.addHeader("qz-client", "${BaseValue.get(BaseValue.KEY_DEVICE_ID, "")}_${packageName}_android")
				.addHeader("qz-lang", BaseValue.get(BaseValue.KEY_LANGUAGE, ""))
				.addHeader("qz-tz", BaseValue.get(BaseValue.KEY_TIME_ZONE, ""))
				.build(),
			ChoosePhotoUploadCallback(this)
		)


	}

}
