package app.core.teleprompter.ui.vip

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dorrerix.base.utils.launchSafe
import com.dorrerix.network.Network
import com.dorrerix.teleprompter.data.entities.GoodsListEntity
import com.dorrerix.teleprompter.data.entities.VipInfo
import com.dorrerix.wechat.entity.QRCodePayEntity
import shared.modules.teleprompter.user.UserManager

/**
 * 会员页的商品列表和订单状态
 */
class GoodsViewModel : ViewModel() {

    val goodsList = MutableLiveData<GoodsListEntity>()

    fun loadGoods() {
        viewModelScope.launchSafe {
            goodsList.value = Network.get<GoodsListEntity>("/vip/goods/v3")
        }
    }

    /**
     * Asks for the state of the user's latest order. Only when it is paid is the VIP state
     * fetched again and saved, and [onSuccess] run.
     */
    suspend fun queryOrder(onSuccess: () -> Unit) {
        val order = Network.get<QRCodePayEntity>("/goods/order/query")
        if (order.success) {
            UserManager.saveVipInfo(Network.get<VipInfo>("/vip/state"))
            onSuccess()
        }
    }

    /** A phone number with its middle four digits hidden: 138****0000. */
    fun maskIdentity(identity: String): String =
        if (identity.length >= 7) identity.replaceRange(3, 7, "****") else identity
}
