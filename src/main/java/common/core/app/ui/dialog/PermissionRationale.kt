/*
 * A PermissionX rationale dialog backed by a view-binding layout. The library takes its confirm
 * and cancel views from the two getters and requests the single overlay permission listed.
 */
package common.core.app.ui.dialog

import android.Manifest
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import com.dorrerix.teleprompter.databinding.DialogPermissionRationaleBinding
import com.permissionx.guolindev.dialog.RationaleDialog

/**
 * 申请悬浮窗权限前的说明弹窗（PermissionX）
 */
class PermissionRationale(context: Context) : RationaleDialog(context) {

    private val binding = DialogPermissionRationaleBinding.inflate(LayoutInflater.from(context))

    init {
        setContentView(binding.root)
    }

    override fun getPositiveButton(): View = binding.tvConfirm

    override fun getNegativeButton(): View = binding.tvCancel

    override fun getPermissionsToRequest(): List<String> = listOf(Manifest.permission.SYSTEM_ALERT_WINDOW)
}
