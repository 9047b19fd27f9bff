/*
 * Contract between the view that holds a draft and its calculator: the layout views, the results
 * and recalculation.
 */
package lib.prompter.app.views.draft

import android.view.ViewGroup

/**
 * 承载稿件的视图：提供稿件与计算器，接收计算结果
 */
interface DraftHost {
    fun getDraftHolder(): ViewGroup
    fun <T : DraftCalculator.Result> onCalculated(result: T)
    fun getCalculator(): ScrollCalculator
    fun recalculate()
    fun getDraftView(): DraftView
}
