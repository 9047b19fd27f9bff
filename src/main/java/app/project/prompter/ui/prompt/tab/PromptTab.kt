package app.project.prompter.ui.prompt.tab

import androidx.fragment.app.Fragment

/**
 * 提词页的一个标签：标题和创建页面的工厂
 */
data class PromptTab(val title: String, val fragmentFactory: () -> Fragment)
