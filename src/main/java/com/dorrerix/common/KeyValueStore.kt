/*
 * Writes to and removes from BaseValue through one shared instance, which callers reach via store
 * because the constructor is private.
 */
package com.dorrerix.common

import com.dorrerix.base.BaseValue

/**
 * 本地键值存储（BaseValue / MMKV），例如未保存的文稿 "tempDraft"。
 */
class KeyValueStore private constructor() {

    fun put(key: String, value: String) {
        BaseValue.save(key, value)
    }

    fun remove(key: String) {
        BaseValue.removeValueForKey(key)
    }

    companion object {
        val store = KeyValueStore()
    }
}
