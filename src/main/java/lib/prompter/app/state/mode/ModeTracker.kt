/*
 * Returns the selected prompter tab index as the current mode id.
 */
package lib.prompter.app.state.mode

import app.project.prompter.prefs.TabPrefs

/**
 * 当前显示的提词模式：即提词页选中的标签（ScrollMode.id 与标签序号一致）
 */
object ModeTracker {
    fun currentModeId(): Int = TabPrefs.getSelectedTab()
}
