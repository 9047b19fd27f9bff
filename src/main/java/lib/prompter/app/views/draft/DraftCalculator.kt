/*
 * A base calculator bound to a host, with its own result type.
 */
package lib.prompter.app.views.draft

/**
 * 根据宿主的稿件计算排版结果，交给 [DraftHost.onCalculated]
 */
abstract class DraftCalculator(protected val host: DraftHost) {

    open class Result

    abstract fun calculate()
}
