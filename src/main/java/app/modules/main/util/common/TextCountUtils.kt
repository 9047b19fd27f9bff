/*
 * Counts every character that is not whitespace: "a b\n" gives 2.
 */
package app.modules.main.util.common

/**
 * 字数统计：空白字符不计。
 */
object TextCountUtils {
    fun count(text: String): Int = text.count { !it.isWhitespace() }
}
