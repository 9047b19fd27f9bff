// Stand-in for Matisse's com.zhihu.matisse.SelectionCreator: builds the system picker request.
// The gallery look options (countable, grid size, orientation, thumbnail scale, image engine,
// single media type, preview) belong to Matisse's own gallery screen; the system picker draws its
// own, so they are accepted and not used.
package com.zhihu.matisse

import android.content.Intent
import com.zhihu.matisse.engine.ImageEngine

class SelectionCreator internal constructor(
    private val matisse: Matisse,
    private val mimeTypes: Set<MimeType>
) {
    private var maxSelectable = 1

    fun countable(countable: Boolean): SelectionCreator = this

    fun maxSelectable(maxSelectable: Int): SelectionCreator {
        this.maxSelectable = maxSelectable
        return this
    }

    fun gridExpectedSize(size: Int): SelectionCreator = this

    fun restrictOrientation(orientation: Int): SelectionCreator = this

    fun thumbnailScale(scale: Float): SelectionCreator = this

    fun imageEngine(imageEngine: ImageEngine): SelectionCreator = this

    fun showSingleMediaType(showSingleMediaType: Boolean): SelectionCreator = this

    fun showPreview(showPreview: Boolean): SelectionCreator = this

    /** Starts the system picker from the fragment; the result comes to its onActivityResult. */
    fun forResult(requestCode: Int) {
        val types = mimeTypes.map { it.mimeTypeName }
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(types.singleOrNull() ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxSelectable > 1)
        if (types.size > 1) {
            intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        }
        Matisse.maxSelectable = maxSelectable
        matisse.fragment.startActivityForResult(intent, requestCode)
    }
}
