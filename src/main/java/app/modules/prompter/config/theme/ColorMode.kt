/*
 * ConfigManager stores these by ordinal, so reordering them changes saved values.
 */
package app.modules.prompter.config.theme

/**
 * 提词板底色：浅色、深色
 */
enum class ColorMode {
    MODE_LIGHT,
    MODE_DARK
}
