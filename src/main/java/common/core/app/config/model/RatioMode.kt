/*
 * Floating window ratios stored as height over width; 16:9 stores 0.5625.
 */
package common.core.app.config.model

/**
 * 悬浮窗比例；[ratio] 为高/宽
 */
enum class RatioMode(val ratio: Float, val label: String) {
    RATIO_1_1(1f, "1:1"),
    RATIO_16_9(9 / 16f, "16:9"),
    RATIO_4_3(3 / 4f, "4:3")
}
