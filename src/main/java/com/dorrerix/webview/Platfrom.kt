package com.dorrerix.webview

/**
 * 分享平台：名称和它在分享类型里的位（1 微信好友，2 朋友圈，4 QQ，8 QQ 空间，16 微博）
 */
data class Platfrom(val name: String, val type: Int)
