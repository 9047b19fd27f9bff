/*
 * Forwards events to Umeng's MobclickAgent through onEvent, onPageStart and onProfileSignIn. The
 * object's methods take a Context or a Fragment. The top-level functions and extensions below only
 * delegate to them, so several names reach the same call, and parameter maps pass through
 * unchanged.
 */
package app.modules.prompter.utils.analytics

import android.app.Activity
import android.content.Context
import androidx.fragment.app.Fragment
import com.umeng.analytics.MobclickAgent

/**
 * Event tracking through Umeng's MobclickAgent. A fragment that is no longer attached sends
 * nothing.
 */
object Analytics {

    fun onEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }

    /**
     * Makes the same call as onEvent, with no parameters.
     */
    fun logEvent(context: Context, eventId: String) {
        MobclickAgent.onEvent(context, eventId)
    }

    fun logEvent(context: Context, eventId: String, params: Map<String, String>) {
        MobclickAgent.onEvent(context, eventId, params)
    }

    fun track(fragment: Fragment, eventId: String) {
        fragment.context?.let { MobclickAgent.onEvent(it, eventId) }
    }

    fun trackEvent(fragment: Fragment, eventId: String) = track(fragment, eventId)

    fun trackEventWithParams(fragment: Fragment, eventId: String, params: Map<String, String>) {
        fragment.context?.let { MobclickAgent.onEvent(it, eventId, params) }
    }

    fun reportPage(activity: Activity, page: String) {
        MobclickAgent.onPageStart(page)
    }

    /** Ties later events to the signed-in account. */
    fun setUserId(userId: String) {
        MobclickAgent.onProfileSignIn(userId)
    }
}

fun Fragment.trackEvent(eventId: String) = Analytics.track(this, eventId)

/**
 * Makes the same call as trackEventWith and trackWithParams.
 */
fun Fragment.trackEvent(eventId: String, params: Map<String, String>) = Analytics.trackEventWithParams(this, eventId, params)

fun Fragment.trackEventWith(eventId: String, params: Map<String, String>) = Analytics.trackEventWithParams(this, eventId, params)

/**
 * Goes straight to onEvent, with no fragment attachment check.
 */
fun Context.trackEvent(eventId: String) = Analytics.onEvent(this, eventId)

/**
 * This is the only extension with parameters that takes a Context, and it goes through logEvent.
 */
fun Context.reportEvent(eventId: String, params: Map<String, String>) = Analytics.logEvent(this, eventId, params)

fun reportEvent(context: Context, eventId: String) = Analytics.onEvent(context, eventId)

/**
 * Top-level twin of Analytics.track, sharing its null-context check.
 */
fun track(fragment: Fragment, eventId: String) = Analytics.track(fragment, eventId)

fun trackWithParams(fragment: Fragment, eventId: String, params: Map<String, String>) =
    Analytics.trackEventWithParams(fragment, eventId, params)
