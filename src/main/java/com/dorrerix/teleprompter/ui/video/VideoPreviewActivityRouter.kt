/*
 * Carries arguments to VideoPreviewActivity through Intent extras. launch builds the intent from a
 * RouteSource, and fillIntent writes each argument under its own key. processIntent runs on the
 * activity and reads the same keys back into its properties. The key strings in fillIntent and
 * processIntent must stay identical, and each stored type must match the cast used when reading
 * it.
 */
package com.dorrerix.teleprompter.ui.video

import android.content.Intent
import android.net.Uri
import androidx.annotation.Keep
import com.dorrerix.teleprompter.ui.detail.record.entity.VideoClipList
import com.dorrerix.teleprompter.ui.video.entity.VideoEntity
import lib.common.navigation.RouteSource

object VideoPreviewActivityRouter {

    fun fillIntent(
        intent: Intent,
        path: String,
        editableVideo: VideoClipList?,
        videoEntity: VideoEntity?,
        uri: Uri?,
        needAutoSave: Boolean?,
        isFromRecord: Boolean?,
        block: ((Intent) -> Unit)?
    ) {
        // A null argument is never written, so processIntent leaves the matching activity property
        // at its current value instead of setting it to null.
        if (editableVideo != null) {
            intent.putExtra("extra_editablevideo", editableVideo)
        }
        if (videoEntity != null) {
            intent.putExtra("extra_videoentity", videoEntity)
        }
        if (uri != null) {
            intent.putExtra("extra_uri", uri)
        }
        if (needAutoSave != null) {
            intent.putExtra("extra_needautosave", needAutoSave)
        }
        if (isFromRecord != null) {
            intent.putExtra("extra_isfromrecord", isFromRecord)
        }
        // The path is written on every call, unlike the optional arguments, but processIntent does
        // not read it back.
        intent.putExtra("extra_path", path)
        // Runs last, so the caller's block can add extras or overwrite any extra written above.
        block?.invoke(intent)
    }

    fun launch(
        source: RouteSource,
        editableVideo: VideoClipList? = null,
        videoEntity: VideoEntity? = null,
        uri: Uri? = null,
        needAutoSave: Boolean? = null,
        isFromRecord: Boolean? = null,
        block: ((Intent) -> Unit)? = null
    ) {
        val context = source.context
        val path = source.path
        val intent = Intent(context, VideoPreviewActivity::class.java)
        fillIntent(intent, path, editableVideo, videoEntity, uri, needAutoSave, isFromRecord, block)
        // The intent carries no flags unless block adds them.
        context.startActivity(intent)
    }

    @Keep
    @JvmStatic
    fun VideoPreviewActivity.processIntent() {
        // An intent without extras leaves every property unchanged.
        val bundle = intent.extras ?: return
        if (bundle.containsKey("extra_editablevideo")) {
            // If the key holds a value of a different type, this cast throws ClassCastException;
            // the same applies to each cast below.
            videoClipList = bundle.get("extra_editablevideo") as VideoClipList
        }

        if (bundle.containsKey("extra_videoentity")) {
            videoEntity = bundle.get("extra_videoentity") as VideoEntity
        }

        if (bundle.containsKey("extra_uri")) {
            videoUri = bundle.get("extra_uri") as Uri
        }

        if (bundle.containsKey("extra_needautosave")) {
            needAutoSave = bundle.get("extra_needautosave") as Boolean
        }

        if (bundle.containsKey("extra_isfromrecord")) {
            isFromRecord = bundle.get("extra_isfromrecord") as Boolean
        }
    }
}
