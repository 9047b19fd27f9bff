/*
 * Permission result callback that opens the album through PhotoPicker.pickAlbum only when every
 * requested permission was granted; any denial does nothing.
 */
package com.dorrerix.photopicker

import androidx.fragment.app.FragmentActivity
import com.permissionx.guolindev.callback.RequestCallback

internal class PickAlbumWhenGranted(private val activity: FragmentActivity) : RequestCallback {
    override fun onResult(allGranted: Boolean, grantedList: MutableList<String>, deniedList: MutableList<String>) {
        if (allGranted) {
            PhotoPicker.pickAlbum(activity)
        }
    }
}
