/*
 * Opens GuideSpeechInputActivity from the caller's context and passes the caller's route path as
 * the "extra_path" extra.
 */
package app.modules.main.guide.speech

import android.content.Intent
import com.dorrerix.teleprompter.ui.guide.GuideSpeechInputActivity
import lib.common.navigation.RouteSource

/**
 * 语音输入的引导页（路由表中的 "GuideSpeechInputActivity"）
 */
object SpeechGuide {

    fun open(source: RouteSource) {
        val intent = Intent(source.context, GuideSpeechInputActivity::class.java)
        intent.putExtra("extra_path", source.path)
        source.context.startActivity(intent)
    }
}
