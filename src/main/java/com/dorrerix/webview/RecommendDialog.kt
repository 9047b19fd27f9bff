/*
 * A bottom sheet built from a bit mask: each platform whose bit is set in shareType appears in a
 * four-column grid. The setters fill the share content before the user picks; a pick dismisses the
 * dialog and either shares through the manager or, for the two WeChat entries without WeChat
 * installed, reports failure.
 */
package com.dorrerix.webview

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.Toast
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorrerix.wechat.WXManager

/**
 * 分享平台选择：列出分享类型（按位）里的平台，点选后交给 manager.doShare；
 * 微信好友和朋友圈在没有安装微信时提示，并回给页面分享失败
 */
internal class RecommendDialog(
	private val activity: Activity,
	private val shareType: Int,
	private val contentType: Int,
	private val manager: WebViewManager
) : Dialog(activity, R.style.dialog_diary), ShareAdapter.IListItemClickListener {

	/**
	 * Set through the setters before a pick; any left unset reaches doShare as null.
	 */
	private var url: String? = null
	private var description: String? = null
	private var imageUrl: String? = null
	private var shareTitle: String? = null

	fun setUrl(url: String?) {
		this.url = url
	}

	fun setDescription(description: String?) {
		this.description = description
	}

	fun setImageUrl(imageUrl: String?) {
		this.imageUrl = imageUrl
	}

	/**
	 * Overloads Dialog's setTitle for String arguments: it stores the share title and leaves the
	 * window title alone.
	 */
	fun setTitle(title: String?) {
		this.shareTitle = title
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.dialog_recommend)
		window!!.run {
			setGravity(Gravity.BOTTOM)
			setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
		}
		val platforms = listOf(
			Platfrom(context.getString(R.string.share_wechat), 1),
			Platfrom(context.getString(R.string.share_wechat_moments), 2),
			Platfrom(context.getString(R.string.share_qq), 4),
			Platfrom(context.getString(R.string.share_qzone), 8),
			Platfrom(context.getString(R.string.share_weibo), 16)
		)
		val adapter = ShareAdapter(context)
		adapter.setOnItemClickListener(this)
		// E.g. shareType 5 (1 | 4) keeps WeChat friends and QQ only; 0 leaves the grid empty.
		adapter.setData(platforms.filter { shareType and it.type != 0 })
		val list = findViewById<RecyclerView>(R.id.rv_platform)
		list.layoutManager = GridLayoutManager(context, 4)
		list.adapter = adapter
		findViewById<android.view.View>(R.id.tv_share_cancel).setOnClickListener { dismiss() }
	}

	override fun itemClick(platfrom: Platfrom) {
		// Dismissed first, so the dialog is gone in both outcomes.
		dismiss()
		if ((platfrom.type == 1 || platfrom.type == 2) && !WXManager.isWXAppInstalled()) {
			Toast.makeText(activity, R.string.share_wechat_not_installed, Toast.LENGTH_SHORT).show()
			manager.callBackShare(false, platfrom.type)
			return
		}
		manager.doShare(platfrom.type, contentType, url, shareTitle, description, imageUrl, activity)
	}
}
