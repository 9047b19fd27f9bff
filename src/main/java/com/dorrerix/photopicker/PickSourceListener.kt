/*
 * Routes the two source choices of TakePhotoDialog to the permission-checking camera and album
 * entry points of PhotoPicker for the held activity.
 */
package com.dorrerix.photopicker

import androidx.fragment.app.FragmentActivity

class PickSourceListener internal constructor(private val activity: FragmentActivity) : TakePhotoDialog.OnClickListener {
    override fun takePhoto() {
        PhotoPicker.takePictureWithPermission(activity)
    }

    override fun pickPhoto() {
        PhotoPicker.pickAlbumWithPermission(activity)
    }
}
