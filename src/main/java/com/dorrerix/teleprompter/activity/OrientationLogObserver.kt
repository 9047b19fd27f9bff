/*
 * Logs each orientation value it receives; a null value is logged as "null".
 */
package com.dorrerix.teleprompter.activity

import android.util.Log
import androidx.lifecycle.Observer

object OrientationLogObserver : Observer<Int> {
    override fun onChanged(orientation: Int?) {
        Log.d("VideoActivity", "Orientation changed: $orientation")
    }
}
