/*
 * The ids are fixed, so reordering the entries does not change them.
 */
package com.app.prompter.feature.prompt.mode

/**
 * 稿件视图所在的提词模式；[id] 与提词页的标签序号一致
 */
enum class ScrollMode(val id: Int) {
    Record(0),
    Float(1),
    Board(2)
}
