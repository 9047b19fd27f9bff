package lib.common.app.manager

/**
 * 应用运行时的状态（不保存）。
 */
object AppState {
    /** While set, a newly added draft is only listed, not opened in the prompter. */
    var suppressOpenDraft: Boolean = false
}
