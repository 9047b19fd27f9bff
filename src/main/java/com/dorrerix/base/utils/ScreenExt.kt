package com.dorrerix.base.utils

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Color
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.core.content.ContextCompat
import com.google.android.material.tabs.TabLayout
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar

/*
 * Screen, resource and device helpers, and the toast family.
 */

fun Context.getScreenWidth(): Int = resources.displayMetrics.widthPixels

fun Context.getScreenHeight(): Int = resources.displayMetrics.heightPixels

fun Context.screenWidth(): Int = getScreenWidth()

fun Context.screenHeight(): Int = getScreenHeight()

/** True when the status bar is hidden, so content reaches the top edge. */
@Suppress("DEPRECATION")
fun Activity.isFullScreen(): Boolean {
    val flags = window.attributes.flags
    return flags and WindowManager.LayoutParams.FLAG_FULLSCREEN != 0 ||
            window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN != 0
}

fun Activity.hasStatusBarOverlap(): Boolean = isFullScreen()

fun Context.getStatusBarHeight(): Int {
    val id = resources.getIdentifier("status_bar_height", "dimen", "android")
    return if (id > 0) resources.getDimensionPixelSize(id) else 0
}

fun statusBarHeight(context: Context): Int = context.getStatusBarHeight()

fun Activity.statusBarHeight(): Int = getStatusBarHeight()

/** Hides the status bar through the activity's ImmersionBar; the caller calls init(). */
fun Activity.hideStatusBar() {
    ImmersionBar.with(this).hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
}

/** Keeps the status bar shown through the activity's ImmersionBar; the caller calls init(). */
fun Activity.isShowStatusBar() {
    ImmersionBar.with(this).hideBar(BarHide.FLAG_SHOW_BAR)
}

fun Context.isTablet(): Boolean = isPad()

fun Activity.isLargeScreen(): Boolean = isPad()

/** Moves the tab bar down by [y] px. */
fun scrollTabTo(tabLayout: TabLayout, y: Int) {
    tabLayout.translationY = y.toFloat()
}

fun Context.dimenToPx(@DimenRes id: Int): Float = resources.getDimension(id)

fun Context.getDimenPx(@DimenRes id: Int): Int = resources.getDimensionPixelSize(id)

fun getDimen(context: Context, @DimenRes id: Int): Int = context.getDimenPx(id)

/** A dimension resource in px. */
fun Context.dp(@DimenRes id: Int): Float = resources.getDimension(id)

/** A dimension resource in px. */
fun Context.sp(@DimenRes id: Int): Float = resources.getDimension(id)

fun Activity.getColorCompat(@ColorRes id: Int): Int = ContextCompat.getColor(this, id)

fun String.toColor(): Int = Color.parseColor(this)

fun Context.isInstalled(packageName: String): Boolean {
    if (packageName.isEmpty()) return false
    return try {
        packageManager.getPackageInfo(packageName, 0)
        true
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }
}

/** A mainland mobile number: 11 digits starting with 1 and 3–9. */
fun String.isPhone(): Boolean = matches(Regex("^1[3-9]\\d{9}$"))

object ContextUtils {

    fun dimenPx(context: Context, @DimenRes id: Int): Int = context.getDimenPx(id)

    fun getColor(context: Context, @ColorRes id: Int): Int = ContextCompat.getColor(context, id)

    fun showMessage(context: Context, message: String) = context.showToast(message)

    /** Whether the accessibility service of the class [serviceClassName] is switched on. */
    fun isAccessibilityServiceEnabled(context: Context, serviceClassName: String): Boolean {
        val enabled = Settings.Secure.getString(
            context.contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        return enabled.split(':').any {
            val name = ComponentName.unflattenFromString(it) ?: return@any false
            name.packageName == context.packageName && name.className == serviceClassName
        }
    }
}

fun Context.showToast(message: String) = toast(message)

@JvmName("showToastIn")
fun showToast(context: Context, message: String) = context.showToast(message)

fun Context.showTip(message: String) = showToast(message)

fun showMessage(context: Context, message: String) = context.showToast(message)
