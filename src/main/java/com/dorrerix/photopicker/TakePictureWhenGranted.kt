/*
 * Permission result callback that starts PhotoPicker.takePicture only when every requested
 * permission was granted; if any is denied nothing happens.
 */
package com.dorrerix.photopicker

import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.callback.RequestCallback

internal class TakePictureWhenGranted(private val activity: FragmentActivity) : RequestCallback {
    override fun onResult(allGranted: Boolean, grantedList: MutableList<String>, deniedList: MutableList<String>) {
        if (allGranted) {
            PhotoPicker.takePicture(activity)
        }
    }
}
