/*
 * Tells vivo devices by manufacturer or brand, either matching case-insensitively.
 */
package com.dorrerix.teleprompter.utils

import android.os.Build

object RomUtil {

    fun isVivo(): Boolean = Build.MANUFACTURER.equals("vivo", ignoreCase = true) ||
            Build.BRAND.equals("vivo", ignoreCase = true)
}
