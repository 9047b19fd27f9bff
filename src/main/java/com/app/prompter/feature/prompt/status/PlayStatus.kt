/*
 * PlayViewModel uses these for both playStatus and countdownStatus.
 */
package com.app.prompter.feature.prompt.status

/**
 * 播放/倒计时状态
 */
enum class PlayStatus {
    PLAYING,
    STOP,
    RESET,
    CANCEL
}
