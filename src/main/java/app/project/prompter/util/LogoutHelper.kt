/*
 * RECORD, BOARD, FLOAT and SPEECH finish the activity; every other source leaves it open.
 */
package app.project.prompter.util

import android.app.Activity
import com.dorrerix.teleprompter.ui.vip.VipActivity

/**
 * 会员页（弹窗模式）未开通就关闭时：若由提词功能打开，则退出提词页
 */
object LogoutHelper {

    fun handle(activity: Activity, from: VipActivity.FromSource) {
        when (from) {
            VipActivity.FromSource.RECORD,
            VipActivity.FromSource.BOARD,
            VipActivity.FromSource.FLOAT,
            VipActivity.FromSource.SPEECH -> activity.finish()

            else -> {}
        }
    }
}
