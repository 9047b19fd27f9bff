/*
 * Confirm-button handler: with a non-empty right URL it opens it through PushUtil and reports
 * action 2; an empty URL skips both.
 */
package com.dorrerix.network

import android.content.Context

import com.dorrerix.network.entity.PopupEntity
import com.dorrerix.push.PushUtil

internal class PopupRightButtonClick(private val popupEntity: PopupEntity, private val context: Context) :
    () -> Unit {

    override fun invoke() {
        if (popupEntity.rightUrl.isNotEmpty()) {
            PushUtil.push(context, popupEntity.rightUrl)
            CommonNetwork.reportPopup(popupEntity.id, 2)
        }
    }
}
