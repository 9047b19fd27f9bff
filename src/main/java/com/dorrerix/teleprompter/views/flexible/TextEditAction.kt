/*
 * The contract shared by the click, drag and resize child actions, each bound to a parent and
 * target through attach.
 */
package com.dorrerix.teleprompter.views.flexible

import android.view.MotionEvent
import android.view.View

/** 子视图上的一个动作（点击、拖动、缩放父视图） */
interface TextEditAction {
    fun attach(parent: ActionParent, target: View)

    /** 动作结束时记下结果 */
    fun prepare()

    /** 首次绘制前执行一次 */
    fun execute()

    fun recordDown(ev: MotionEvent)

    fun onTouch(event: MotionEvent?): Boolean
}
