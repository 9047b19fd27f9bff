// Stand-in for Matisse (com.zhihu.matisse.Matisse, the multi-image picker), which cannot be had
// here: it hands on to the system picker (ACTION_GET_CONTENT with EXTRA_ALLOW_MULTIPLE), whose
// result obtainResult reads back.
package com.zhihu.matisse

import android.content.Intent
import android.net.Uri
import androidx.fragment.app.Fragment

class Matisse private constructor(internal val fragment: Fragment) {

    fun choose(mimeTypes: Set<MimeType>): SelectionCreator = SelectionCreator(this, mimeTypes)

    companion object {
        /** The system picker has no selection limit, so the last request's limit is kept here. */
        @Volatile
        internal var maxSelectable = Int.MAX_VALUE

        @JvmStatic
        fun from(fragment: Fragment): Matisse = Matisse(fragment)

        /** The picked items in order: the clip data of a multiple pick, else the single data Uri. */
        @JvmStatic
        fun obtainResult(data: Intent?): List<Uri> {
            val uris = ArrayList<Uri>()
            val clip = data?.clipData
            if (clip != null) {
                for (i in 0 until clip.itemCount) {
                    clip.getItemAt(i).uri?.let { uris.add(it) }
                }
            } else {
                data?.data?.let { uris.add(it) }
            }
            return uris.take(maxSelectable)
        }
    }
}
