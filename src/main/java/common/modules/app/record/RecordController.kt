/*
 * Holds the recording orientation for the session and derives the video ratio from it. Until
 * setLandscape is called, isLandscape follows the current screen orientation, so the ratio can
 * change with rotation.
 */
package common.modules.app.record

import android.content.res.Configuration
import com.dorrerix.base.utils.getStatusBarHeight
import com.dorrerix.teleprompter.base.TeleApplication

/**
 * 拍摄会话的状态：录制时的横竖屏（由拍摄页在每段开始录制时记下）与视频画面比例。
 */
object RecordController {

    private var landscape: Boolean? = null

    /** 拍摄页开始录制一段时记下当时的方向 */
    fun setLandscape(value: Boolean) {
        landscape = value
    }

    /** 录制是否为横屏；尚未录制时按当前屏幕方向 */
    fun isLandscape(): Boolean = landscape
        ?: (TeleApplication.instance.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE)

    /** 视频画面比例（ConstraintLayout 的 dimensionRatio） */
    fun getVideoRatio(): String = if (isLandscape()) "16:9" else "9:16"

    fun statusBarHeight(): Int = TeleApplication.instance.getStatusBarHeight()
}
