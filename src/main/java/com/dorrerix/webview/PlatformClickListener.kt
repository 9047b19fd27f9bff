/*
 * Forwards a click on a share item, with its platform, to the listener of the adapter the holder
 * is bound to.
 */
package com.dorrerix.webview

import android.view.View

/**
 * 点击分享项：把平台交给适配器的监听
 */
internal class PlatformClickListener(
	private val holder: ShareAdapter.ViewHolder,
	private val platfrom: Platfrom
) : View.OnClickListener {

	override fun onClick(v: View) {
		(holder.bindingAdapter as? ShareAdapter)?.listener?.itemClick(platfrom)
	}
}
