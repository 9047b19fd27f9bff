/*
 * Shared PermissionX callback that, for permissions the user must now grant in system settings,
 * shows a dialog offering to open them.
 */
package com.dorrerix.teleprompter.activity

import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ForwardScope

internal object ForwardToSettingsDialog : ForwardToSettingsCallback {
    override fun onForwardToSettings(scope: ForwardScope, deniedList: List<String>) {
        scope.showForwardToSettingsDialog(deniedList, "您需要去应用程序设置当中手动开启相关权限", "去设置")
    }
}
