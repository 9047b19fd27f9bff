/*
 * Reports whether the app may draw over other apps: below API level M this counts as granted,
 * otherwise Settings.canDrawOverlays decides.
 */
package app.kit.prompter.manager

import android.content.Context
import android.os.Build
import android.provider.Settings

/**
 * 悬浮窗（在其他应用上层显示）权限
 */
object OverlayPermission {

    fun hasOverlayPermission(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context)
}
