package com.dorrerix.push

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 应用内跳转：qzzb://action/<页面名>?参数 打开 pushRouterMap 中的页面（参数作为 extra），
 * 其他地址交给系统打开
 */
object PushUtil {

    private const val SCHEME = "qzzb://action/"

    /**
     * router/RouterConfig.kt's pushRouterMap, read by reflection as its @Keep @JvmField allow; no
     * pages when that class is missing.
     */
    @Suppress("UNCHECKED_CAST")
    private val pushRouterMap: Map<String, Class<*>> by lazy {
        try {
            Class.forName("com.dorrerix.router.RouterConfigKt").getField("pushRouterMap").get(null) as Map<String, Class<*>>
        } catch (e: ClassNotFoundException) {
            emptyMap()
        }
    }

    /** Whether [url] names a page of pushRouterMap. */
    fun hasMatch(url: String): Boolean = routeOf(url) != null

    fun push(context: Context, url: String) {
        val route = routeOf(url)
        val intent = if (route != null) {
            Intent(context, route).apply {
                val uri = Uri.parse(url)
                uri.queryParameterNames.forEach { putExtra(it, uri.getQueryParameter(it)) }
            }
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
        }
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    private fun routeOf(url: String): Class<*>? =
        if (url.startsWith(SCHEME, ignoreCase = true)) {
            pushRouterMap[url.substring(SCHEME.length).substringBefore('?')]
        } else {
            null
        }
}

/** The query value [key] of [url], or "" when it has none. */
fun getPushValue(url: String, key: String): String = Uri.parse(url).getQueryParameter(key) ?: ""
