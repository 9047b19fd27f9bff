/*
 * Draft text colour choices, each kept as a #RRGGBB string.
 */
package core.prompter.app.data.model

/**
 * 稿件字体颜色；[color] 为颜色值字符串
 */
enum class FontColor(val color: String) {
    WHITE("#FFFFFF"),
    YELLOW("#FFD600"),
    GREEN("#34C759"),
    CYAN("#00E5FF"),
    BLACK("#000000")
}
