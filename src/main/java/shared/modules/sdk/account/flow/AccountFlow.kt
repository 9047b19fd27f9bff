package shared.modules.sdk.account.flow

import android.app.Activity
import com.dorrerix.network.Network
import com.dorrerix.sdk.common.account.entity.CloseAccountPopupConfig

/**
 * 注销账号：取服务器的确认弹窗配置，用户确认后注销
 */
object AccountFlow {

    /**
     * confirmDialog gets the activity, the popup config and the action to run on confirm. When the
     * server does not allow closing, confirming only closes the popup.
     */
    suspend fun runWithConfirm(
        targetActivity: Activity,
        confirmDialog: (Any?, CloseAccountPopupConfig, suspend () -> Unit) -> Unit,
        onSuccess: () -> Unit
    ) {
        val config: CloseAccountPopupConfig = Network.get("/user/close/config")
        confirmDialog(targetActivity, config) {
            if (config.allowClose) {
                Network.postOnly("/user/close")
                onSuccess()
            }
        }
    }
}
