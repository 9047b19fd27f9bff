package com.app.base.util

import java.math.BigDecimal
import java.math.RoundingMode

/** [value] with exactly [digits] decimals, rounded half up: formatDecimal(12.5, 2) = "12.50". */
fun formatDecimal(value: Number, digits: Int): String =
    BigDecimal(value.toString()).setScale(digits, RoundingMode.HALF_UP).toPlainString()
