package app.core.teleprompter.event

import com.dorrerix.teleprompter.ui.vip.VipActivity

/**
 * Posted when the VIP page, opened as a gate, closes without VIP; [from] is the feature that
 * opened it.
 */
class VipLogoutEvent(val from: VipActivity.FromSource)
