package com.dorrerix.teleprompter.utils

import com.dorrerix.base.utils.isInstalled
import com.dorrerix.teleprompter.base.TeleApplication

/**
 * The apps the floating prompter can open, by the label the settings store.
 */
object AppPackages {

    private val packages = mapOf(
        "抖音" to "com.ss.android.ugc.aweme",
        "快手" to "com.smile.gifmaker",
        "轻颜相机" to "com.gorgeous.lite"
    )

    /** The package of [label], or "" for an unknown label. */
    fun packageNameOf(label: String): String = packages[label] ?: ""
}

object ApplicationChecker {

    /** Whether the app with the label [appLabel] is installed. */
    fun isInstalled(appLabel: String): Boolean =
        TeleApplication.instance.isInstalled(AppPackages.packageNameOf(appLabel))
}

object DeviceInfo {

    /** The devices whose floating window needs the extra tip: vivo phones. */
    fun isTargetDevice(): Boolean = RomUtil.isVivo()
}
