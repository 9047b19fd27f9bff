package com.dorrerix.network

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

object CommonNetwork {

    fun reportPopup(id: String, action: Int) {
        // GlobalScope ties the request to no lifecycle, so it keeps running after the calling
        // screen is gone.
        GlobalScope.launch(block = CommonNetworkReportPopupClosure(id, action))
    }

    /**
     * 上传基本信息
     */
    fun uploadBaseValue() {
        GlobalScope.launch(block = CommonNetworkUploadBaseValueClosure())
    }
}
