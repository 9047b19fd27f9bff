/*
 * Cancel-button handler: with a non-empty left URL it opens it via PushUtil and reports action 1;
 * otherwise nothing happens.
 */
package com.dorrerix.network

import android.content.Context

import com.dorrerix.network.entity.PopupEntity
import com.dorrerix.push.PushUtil

internal class PopupLeftButtonClick(private val popupEntity: PopupEntity, private val context: Context) :
    () -> Unit {

    override fun invoke() {
        if (popupEntity.leftUrl.isNotEmpty()) {
            PushUtil.push(context, popupEntity.leftUrl)
            CommonNetwork.reportPopup(popupEntity.id, 1)
        }
    }
}
