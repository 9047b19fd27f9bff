package com.dorrerix.base.utils

import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * A property whose [onChange] gets each new value after it is set, changed or not.
 */
fun <T> observable(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
    object : ReadWriteProperty<Any?, T> {
        private var value = initial

        override fun getValue(thisRef: Any?, property: KProperty<*>): T = value

        override fun setValue(thisRef: Any?, property: KProperty<*>, value: T) {
            this.value = value
            onChange(value)
        }
    }

fun <T> observedAs(initial: T, onChange: (T) -> Unit): ReadWriteProperty<Any?, T> =
    observable(initial, onChange)
