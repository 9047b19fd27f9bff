/*
 * Lets a FragmentActivity get images from the camera or the gallery and hands back compressed file
 * paths through a callback stored on this object. Each public entry point first writes the crop
 * flag, the multiple flag and the callback into the shared fields. It then either shows a
 * TakePhotoDialog or goes straight to a PermissionX request. After that, a headless fragment added
 * to the activity launches the camera, the system picker or Matisse, and its onActivityResult
 * compresses the result, optionally sends a single photo through ClipImageActivity, and invokes
 * the stored callback. Starting a new pick replaces the callback and flags of any earlier one, and
 * the suspend variants wrap their continuation in FirstPhotoCallback or PhotoListCallback.
 */
package com.dorrerix.photopicker

import android.Manifest
import android.app.Activity.RESULT_OK
import android.content.Intent
import android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import com.permissionx.guolindev.PermissionX
import com.quadevio.couple.photo.clipImage.ClipImageActivity
import com.dorrerix.base.utils.launchSafe
import com.zhihu.matisse.Matisse
import com.zhihu.matisse.MimeType
import com.zhy.base.fileprovider.FileProvider7
import id.zelory.compressor.Compressor
import timber.log.Timber
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

object PhotoPicker {
    private const val PHOTO_PICKER_LOG = "PhotoPickerLog"
    private const val FRAGMENT_TAG = "PhotoPickerInvisibleFragment"
    /**
     * The three request codes are distinct so onActivityResult can tell the camera, gallery and
     * crop results apart.
     */
    private const val REQUEST_CODE_CLIP_IMAGE = 2
    const val REQUEST_CODE_CHOOSE = 1
    const val REQUEST_CODE_CAMERA = 3

    /**
     * Written by every entry point before any UI starts and read later by the fragment when a
     * result arrives, so a second call made before the first finishes takes over the result of the
     * first.
     */
    internal var mPickerCallback: ((List<String>) -> Unit)? = null
    /**
     * Only honoured for a single photo; the entry points force it to false when multiple is
     * requested.
     */
    internal var mIsCrop = false
    internal var mMultiple = false

    /**
     * Suspends until the single-photo callback built from the continuation by FirstPhotoCallback
     * is invoked, going through the same dialog flow as the non-suspending pick.
     */
    @Deprecated("兼容以前的方法")
    suspend fun pick(context: FragmentActivity, isCrop: Boolean = false): String =
        suspendCoroutine {
            try {
                pick(context, isCrop, pickerCallback = FirstPhotoCallback(it))
            } catch (e: Exception) {
                it.resumeWithException(e)
            }
        }

    suspend fun takePhoto(activity: FragmentActivity, isCrop: Boolean = false): String =
        suspendCoroutine {
            // Skips the dialog, so both flags must be set here before the camera permission
            // request leads to the fragment reading them.
            mIsCrop = isCrop
            mMultiple = false
            try {
                mPickerCallback = FirstPhotoCallback(it)
                takePictureWithPermission(activity)
            } catch (e: Exception) {
                it.resumeWithException(e)
            }
        }

    suspend fun choosePhoto(
        activity: FragmentActivity,
        isCrop: Boolean = false,
        multiple: Boolean = false
    ): List<String> =
        suspendCoroutine { continuation ->
            try {
                // Crop and multi-select don't combine, so multiple=true with isCrop=true logs a
                // warning and leaves mIsCrop false.
                mIsCrop = if (multiple && isCrop) {
                    Timber.w("PhotoPicker:多选模式下不支持剪裁")
                    false
                } else {
                    isCrop
                }
                mMultiple = multiple
                mPickerCallback = PhotoListCallback(continuation)
                pickAlbumWithPermission(activity)
            } catch (e: Exception) {
                continuation.resumeWithException(e)
            }
        }

    /**
     * Same result type as choosePhoto, but the user picks camera or gallery in a dialog using the
     * given labels and layout.
     */
    suspend fun show(
        context: FragmentActivity,
        isCrop: Boolean = false,
        multiple: Boolean = false,
        cameraStr: String = "拍一张",
        photoStr: String = "从相册选择",
        layoutRes: Int = -1,
    ): List<String> = suspendCoroutine {
        try {
            pick(context, isCrop, multiple, cameraStr, photoStr, layoutRes, PhotoListCallback(it))
        } catch (e: Exception) {
            it.resumeWithException(e)
        }
    }

    fun pick(
        activity: FragmentActivity,
        isCrop: Boolean = false,
        multiple: Boolean = false,
        cameraStr: String = "拍一张",
        photoStr: String = "从相册选择",
        layoutRes: Int = -1,
        pickerCallback: (List<String>) -> Unit
    ) {
        mIsCrop = if (multiple && isCrop) {
            Timber.w("PhotoPicker:多选模式下不支持剪裁")
            false
        } else {
            isCrop
        }
        mMultiple = multiple
        mPickerCallback = pickerCallback
        // The dialog's clicks go to PickSourceListener bound to this activity, and layoutRes is
        // passed through unchanged, including the default -1.
        val dialog = TakePhotoDialog(activity, cameraStr, photoStr, layoutRes)
        dialog.onClickListener = PickSourceListener(activity)
        dialog.show()
    }

    internal fun takePictureWithPermission(activity: FragmentActivity) {
        // Requests CAMERA; CameraForwardToSettings handles the case where the user must be sent to
        // settings, and TakePictureWhenGranted receives the outcome.
        PermissionX.init(activity)
            .permissions(Manifest.permission.CAMERA)
            .onForwardToSettings(CameraForwardToSettings)
            .request(TakePictureWhenGranted(activity))
    }

    internal fun pickAlbumWithPermission(activity: FragmentActivity) {
        // Same pattern as the camera path, but for READ_EXTERNAL_STORAGE before opening the
        // gallery.
        PermissionX.init(activity)
            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE)
            .onForwardToSettings(StorageForwardToSettings)
            .request(PickAlbumWhenGranted(activity))
    }

    internal fun takePicture(activity: FragmentActivity) {
        getInvisibleFragment(activity).takePicture()
    }

    internal fun pickAlbum(activity: FragmentActivity) {
        getInvisibleFragment(activity).pickAlbum()
    }

    /**
     * Reuses the fragment found under FRAGMENT_TAG; otherwise commitNow attaches a new one
     * synchronously, so the caller can start an activity from it right away.
     */
    private fun getInvisibleFragment(activity: FragmentActivity): PhotoPickerInvisibleFragment {
        val fragmentManager = activity.supportFragmentManager
        val existFragment = fragmentManager.findFragmentByTag(FRAGMENT_TAG)
        return if (existFragment != null) {
            existFragment as PhotoPickerInvisibleFragment
        } else {
            val invisibleFragment = PhotoPickerInvisibleFragment()
            fragmentManager.beginTransaction().add(invisibleFragment, FRAGMENT_TAG).commitNow()
            invisibleFragment
        }
    }

    class PhotoPickerInvisibleFragment : Fragment() {

        /**
         * The camera returns no path, so the target file path is kept here between takePicture and
         * onActivityResult.
         */
        private var mCapturePath: String = ""
        /**
         * Holds the compressed path across the ClipImageActivity round trip so the crop result can
         * report it.
         */
        private var newFilePath = ""
        fun takePicture() {
            val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
            // The file name is the current time in year-month-day, dash, hour-minute-second form
            // plus ".png", inside the app's external pictures directory.
            val time = SimpleDateFormat(
                "yyyyMMdd-HHmmss",
                Locale.CHINA
            ).format(Date()).toString() + ".png"
            val path = File(requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES), time)
            mCapturePath = path.absolutePath
            // FileProvider7 turns the file into a Uri that is given to the camera app as the
            // output location.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider7.getUriForFile(activity, path))
            startActivityForResult(intent, REQUEST_CODE_CAMERA)
        }

        fun pickAlbum() {
            // A single pick uses the system ACTION_PICK over images; multiple uses Matisse with up
            // to 9 counted images, no preview and CoilEngine thumbnails.
            if (!mMultiple) {
                val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                intent.setDataAndType(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    "image/*"
                )
                startActivityForResult(intent, REQUEST_CODE_CHOOSE)
            } else {
                Matisse.from(this)
                    .choose(MimeType.ofImage())
                    .countable(true)
                    .maxSelectable(9)
                    .gridExpectedSize(resources.getDimensionPixelSize(R.dimen.dp200))
                    .restrictOrientation(SCREEN_ORIENTATION_UNSPECIFIED)
                    .thumbnailScale(0.85f)
                    .imageEngine(CoilEngine())
                    .showSingleMediaType(true)
                    .showPreview(false)
                    .forResult(REQUEST_CODE_CHOOSE)
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            super.onActivityResult(requestCode, resultCode, data)
            // A cancelled or failed result returns without invoking the callback.
            if (resultCode != RESULT_OK) {
                return
            }
            when (requestCode) {
                REQUEST_CODE_CAMERA -> {
                    dealWithSinglePhoto(mCapturePath)
                }
                REQUEST_CODE_CHOOSE -> {
                    if (mMultiple) {
                        // Each selected Uri is resolved to a path and compressed in turn; Uris
                        // that resolve to null are skipped, and the callback runs once with every
                        // compressed path, possibly an empty list. Rotation and cropping are not
                        // applied on this path.
                        val selected = Matisse.obtainResult(data)
                        val filePaths = ArrayList<String>()
                        lifecycleScope.launchSafe {
                            selected.forEach {
                                val pickFile = ImageUtil.getRealPathFromUri(requireContext(), it)
                                if (pickFile != null) {
                                    val compressedFile =
                                        Compressor.compress(requireContext(), File(pickFile))
                                    filePaths.add(compressedFile.absolutePath)
                                }
                            }
                            mPickerCallback?.invoke(filePaths)
                        }
                    } else {
                        // A null intent, Uri or resolved path ends the flow without invoking the
                        // callback.
                        if (data != null) {
                            val uri: Uri? = data.data
                            if (uri != null) {
                                val pickFile = ImageUtil.getRealPathFromUri(requireContext(), uri)
                                if (pickFile != null) {
                                    dealWithSinglePhoto(pickFile)
                                }
                            }
                        }
                    }
                }
                REQUEST_CODE_CLIP_IMAGE -> {
                    // Reports newFilePath, the same path that was passed to ClipImageActivity.
                    mPickerCallback?.invoke(mutableListOf(newFilePath))
                }
            }
        }

        private fun dealWithSinglePhoto(filePath: String) {
            // Compresses first, then rotates the compressed file at its path, and only then either
            // starts cropping or reports the single path.
            lifecycleScope.launchSafe {
                newFilePath = Compressor.compress(requireContext(), File(filePath)).absolutePath
                RotateImageUtil.rotateImage(newFilePath)

                if (mIsCrop) {
                    val intent = Intent(requireContext(), ClipImageActivity::class.java)
                    intent.putExtra(ClipImageActivity.EXTRA_PATH, newFilePath)
                    startActivityForResult(intent, REQUEST_CODE_CLIP_IMAGE)
                } else {
                    mPickerCallback?.invoke(mutableListOf(newFilePath))
                }
            }
        }
    }
}
