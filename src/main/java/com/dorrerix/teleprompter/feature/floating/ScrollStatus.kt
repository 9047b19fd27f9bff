package com.dorrerix.teleprompter.feature.floating

/**
 * 稿件视图的滚动状态（BoardViewModel.toStatus 转成遥控协议的 Status）
 *
 * @param conFull 完整模式：拍摄页，或未开悬浮窗的悬浮页
 * @param conVisible 稿件可见（拍摄页之外）
 * @param pos 滚动进度 0..1
 * @param textIndex 阅读位置所在行
 * @param h 视图底部所在行
 */
data class ScrollStatus(
    var computePlaying: Boolean = false,
    var conFull: Boolean = false,
    var conVisible: Boolean = false,
    var pos: Float = 0f,
    var textIndex: Int = 0,
    var h: Int = 0
) {
    fun setPlay(play: Boolean) {
        computePlaying = play
    }
}

fun copyStatus(status: ScrollStatus?): ScrollStatus = status?.copy() ?: ScrollStatus()
