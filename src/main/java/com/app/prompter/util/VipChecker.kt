/*
 * Each source's free-use count lives in BaseValue under its own key, so features are counted
 * separately.
 */
package com.app.prompter.util

import android.content.Context
import com.dorrerix.base.BaseValue
import com.dorrerix.teleprompter.ui.vip.VipActivity
import shared.modules.teleprompter.user.UserManager

/**
 * 会员功能的门槛：会员直接通过；非会员每个功能有 [FREE_USES] 次免费使用，用完后以弹窗模式打开
 * 会员页并返回 false。
 */
object VipChecker {

    const val FREE_USES = 3

    fun check(context: Context, source: VipActivity.FromSource): Boolean {
        if (UserManager.isVip()) return true
        val key = "key_free_uses_${source.path}"
        val used = BaseValue.get(key, 0)
        // Counts 0, 1 and 2 pass and rise by one. From the fourth call on, the count stays at 3
        // and the page opens each time.
        if (used < FREE_USES) {
            BaseValue.save(key, used + 1)
            return true
        }
        VipActivity.start(context, source, isDialogMode = true)
        return false
    }
}
