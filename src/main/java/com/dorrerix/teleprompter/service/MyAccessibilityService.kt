/*
 * Both callbacks are empty, so an enabled service receives events and ignores them.
 */
package com.dorrerix.teleprompter.service

import android.accessibilityservice.AccessibilityService
import android.view.accessibility.AccessibilityEvent

/**
 * 无障碍服务：AI 悬浮提词时须开启（应用只检查它是否已开启）
 */
class MyAccessibilityService : AccessibilityService() {

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
    }

    override fun onInterrupt() {
    }
}
