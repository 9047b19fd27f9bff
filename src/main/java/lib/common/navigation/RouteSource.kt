/*
 * Builds a RouteSource from an activity or fragment, using the class's simple name as the source
 * path, and reads an activity's intent extras as route arguments.
 */
package lib.common.navigation

import android.app.Activity
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment

/**
 * 跳转的来源：发起跳转的 [context] 和来源页名 [path]（随跳转放入 "extra_path"）
 */
class RouteSource(val context: Context, val path: String)

fun routerOf(activity: Activity): RouteSource = RouteSource(activity, activity.javaClass.simpleName)

fun routerOf(fragment: Fragment): RouteSource =
    RouteSource(fragment.requireContext(), fragment.javaClass.simpleName)

/**
 * 页面收到的跳转参数
 */
fun routeArgs(activity: Activity): Bundle? = activity.intent.extras
