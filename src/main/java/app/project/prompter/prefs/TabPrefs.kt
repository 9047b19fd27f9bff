package app.project.prompter.prefs

import com.dorrerix.base.BaseValue

/**
 * The prompter screen's last tab, restored when it opens again.
 */
object TabPrefs {
    private const val KEY_SELECTED_TAB = "key_prompter_selected_tab"

    fun getSelectedTab(): Int = BaseValue.get(KEY_SELECTED_TAB, 0)

    fun setSelectedTab(position: Int) {
        BaseValue.save(KEY_SELECTED_TAB, position)
    }
}
