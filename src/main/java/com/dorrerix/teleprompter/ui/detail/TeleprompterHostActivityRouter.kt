/*
 * Builds and reads the launch Intent for TeleprompterHostActivity: launch packs the RouteSource
 * path and a draft ID as extras and starts the activity from the source's context, and
 * processIntent copies the draft ID back into the activity.
 */
package com.dorrerix.teleprompter.ui.detail

import android.content.Intent
import androidx.annotation.Keep
import lib.common.navigation.RouteSource

object TeleprompterHostActivityRouter {

    /**
     * 从启动Intent的extras中读取草稿ID
     */
    @Keep
    @JvmStatic
    fun TeleprompterHostActivity.processIntent() {
        intent.extras?.let { args ->
            draftId = ((args["extra_draftid"]) as String)
        }
    }


    fun putExtras(
        intent: Intent,
        path: String,
        draftId: String,
        block: (Intent.() -> Unit)?
    ) {
        intent.putExtra("extra_draftid", draftId)
        intent.putExtra("extra_path",path)
        // Runs after both extras are set, so the block can overwrite them or add flags.
        block?.invoke(intent)
    }

    fun launch(
        source: RouteSource,
        draftId: String,
        block: (Intent.() -> Unit)? = null
    ) {
        val context = source.context
        val path = source.path
        val intent = Intent(context, TeleprompterHostActivity::class.java)
        putExtras(intent, path, draftId, block)
        context.startActivity(intent)
    }

}
