/*
 * Builds the intent that opens SubtitlePreviewActivity, storing the subtitle entity and the
 * source's route path as extras, and starts it from the source's context. processIntent reads the
 * entity back out of the extras into the activity.
 */
package com.dorrerix.teleprompter.ui.video

import android.content.Intent
import androidx.annotation.Keep
import com.dorrerix.teleprompter.ui.video.entity.SubtitleEntity
import lib.common.navigation.RouteSource

object SubtitlePreviewActivityRouter {

    fun putSubtitleExtras(
        intent: Intent,
        path: String,
        subtitleEntity: SubtitleEntity,
        block: ((Intent) -> Unit)?
    ) {
        intent.putExtra("extra_subtitleentity", subtitleEntity)
        intent.putExtra("extra_path", path)
        // The block runs last, so it can add extras or overwrite either one.
        block?.invoke(intent)
    }

    fun launch(
        source: RouteSource,
        subtitleEntity: SubtitleEntity,
        block: ((Intent) -> Unit)? = null
    ) {
        val context = source.context
        val path = source.path
        val intent = Intent(context, SubtitlePreviewActivity::class.java)
        putSubtitleExtras(intent, path, subtitleEntity, block)
        context.startActivity(intent)
    }

    @Keep
    @JvmStatic
    fun SubtitlePreviewActivity.processIntent() {
        // With no extras it returns and leaves subtitleEntity unchanged; a missing or mistyped
        // entry makes the cast throw.
        intent.extras?.also { extraBundle ->
            subtitleEntity = extraBundle["extra_subtitleentity"] as SubtitleEntity
        } ?: return
    }

}
