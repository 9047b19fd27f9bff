/*
 * Extension helpers on Context, Activity and Fragment for starting activities by reified class,
 * showing toasts, opening the app-market page, asking for a rating, copying text and checking
 * screen size. The rating prompt chains into jumpToMarket with the app's own package name, so a
 * confirm tap opens that app's market page.
 */
package com.dorrerix.base.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.net.Uri
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import com.dorrerix.base.ui.CommonConfirmDialog

/**
 * Uses the fragment's context, so calling it while the fragment is not attached throws from
 * requireContext.
 */
inline fun <reified T : Any> Fragment.startActivity(block: Intent.() -> Unit = {}) {
    requireContext().startActivity(Intent(requireContext(), T::class.java).apply(block))
}

/**
 * T is the activity class; the block configures the intent, such as adding extras, before it is
 * started.
 */
inline fun <reified T : Any> Context.startActivity(block: Intent.() -> Unit = {}) {
    startActivity(Intent(this, T::class.java).apply(block))
}

inline fun <reified T : Any> Activity.startActivityForResult(requestCode: Int, block: Intent.() -> Unit = {}) {
    startActivityForResult(Intent(this, T::class.java).apply(block), requestCode)
}

fun Context.toast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
}

fun Context.longToast(text: String) {
    Toast.makeText(this, text, Toast.LENGTH_LONG).show()
}

/**
 * show center toast
 */
fun Context.centerToast(text: String) {
    // Styles the default toast view, a LinearLayout whose first child is a TextView, where there is
    // one; a text toast on Android 11 or newer has none and shows unstyled.
    Toast.makeText(applicationContext, text, Toast.LENGTH_SHORT).also {
        // Both casts use as?, so a missing or differently shaped view skips the styling without
        // throwing, while the gravity is still applied.
        val toastLayout = it.view as? LinearLayout
        val toastText = toastLayout?.getChildAt(0) as? TextView
        toastText?.setTextColor("#FFFFFF".toColor())
        toastLayout?.backgroundTintList =
            ColorStateList.valueOf("#444444".toColor())
        it.setGravity(Gravity.CENTER, 0, 0)
    }.show()
}

/**
 * FLAG_ACTIVITY_NEW_TASK lets this start from a non-Activity context; when no app handles the
 * market scheme, the user gets a toast instead of a crash.
 */
fun Context.jumpToMarket(packageName: String) {
    try {
        val uri = Uri.parse("market://details?id=$packageName")
        val intent = Intent(Intent.ACTION_VIEW, uri).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        e.printStackTrace()
        Toast.makeText(this, "您的手机没有安装Android应用市场", Toast.LENGTH_SHORT).show()
    }
}

fun Context.goFavorableComment() {
    CommonConfirmDialog(
        this,
        "给个五星好评犒劳下程序员小哥哥可以吗？",
        "没问题",
        "先不了",
        clickConfirm = {
            jumpToMarket(packageName)
        }
    ).show()
}

/**
 * Returns true once the clip is set, and false if any exception is thrown on the way, including
 * from the service cast.
 */
fun Context.copyToClipboard(copyStr: String): Boolean {
    return try {
        (getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(
            ClipData.newPlainText(
                "Label",
                copyStr
            )
        )
        true
    } catch (e: Exception) {
        false
    }
}


/**
 * 是否是平板
 */
fun Context.isPad(): Boolean {
    return resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK >= Configuration.SCREENLAYOUT_SIZE_LARGE
}
