package com.dorrerix.teleprompter.views.flexible

import android.graphics.Rect
import android.view.View

/** 承载可拖动、可点击子视图的布局 */
interface ActionParent {
    /** 子视图可以移动的区域（去掉内边距） */
    val availableArea: Rect

    /** 子视图的动作结束：准备并通知布局的监听 */
    fun performActionOnChild(action: TextEditAction, child: View)
}
