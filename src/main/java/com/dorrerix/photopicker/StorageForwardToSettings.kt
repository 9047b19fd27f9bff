/*
 * Handles the PermissionX forward-to-settings step for a storage request by showing the library's
 * dialog that sends the user to app settings.
 */
package com.dorrerix.photopicker

import com.permissionx.guolindev.callback.ForwardToSettingsCallback
import com.permissionx.guolindev.request.ForwardScope

internal object StorageForwardToSettings : ForwardToSettingsCallback {
    override fun onForwardToSettings(scope: ForwardScope, deniedList: MutableList<String>) {
        scope.showForwardToSettingsDialog(
            deniedList,
            "您需要去应用程序设置当中手动开启储存权限",
            "去设置"
        )
    }
}
