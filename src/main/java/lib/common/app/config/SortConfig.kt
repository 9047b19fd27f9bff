/*
 * Reads and writes the draft list sort type directly through BaseValue, with 0 as the default.
 */
package lib.common.app.config

import com.dorrerix.base.BaseValue

/**
 * 文稿列表的排序方式：0 按修改时间，1 按创建时间。保存在本地，下次启动沿用。
 */
object SortConfig {
    private const val KEY_SORT_TYPE = "key_draft_sort_type"

    var sortType: Int
        get() = BaseValue.get(KEY_SORT_TYPE, 0)
        set(value) = BaseValue.save(KEY_SORT_TYPE, value)
}
