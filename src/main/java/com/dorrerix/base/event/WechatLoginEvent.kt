package com.dorrerix.base.event

/**
 * The code WeChat hands back after the user authorized the login; the login screen exchanges it
 * for a login.
 */
class WechatLoginEvent(val authCode: String)
