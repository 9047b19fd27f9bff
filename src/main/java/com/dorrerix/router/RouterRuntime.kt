/*
 * Registers itself for activity lifecycle events and, on each creation, calls the static
 * processIntent of the router routerMap lists under the activity's simple name; other events do
 * nothing.
 */
package com.dorrerix.router

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * 路由运行时：页面 X 创建时（super.onCreate 内）调用 routerMap 中其路由 XRouter 的 processIntent，
 * 把跳转参数填进页面字段。
 */
object RouterRuntime : Application.ActivityLifecycleCallbacks {

    fun install(application: Application) {
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        // routerMap (RouterConfig) names each page's router; pages mapped to themselves have none
        val routerClass = routerMap[activity.javaClass.simpleName] ?: return
        val process = try {
            // Only a public method whose parameter is exactly the activity's runtime class
            // matches; otherwise the activity is skipped.
            routerClass.getMethod("processIntent", activity.javaClass)
        } catch (e: NoSuchMethodException) {
            return
        }
        // The null receiver means processIntent must be static.
        process.invoke(null, activity)
    }

    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityResumed(activity: Activity) {}
    override fun onActivityPaused(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
