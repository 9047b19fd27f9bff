package com.dorrerix.base

import android.graphics.Color

/**
 * The app's accent colour, set by BaseValue.init and read by the shared dialogs and views.
 */
object BaseColor {
    var colorAccent: Int = Color.BLACK
}
