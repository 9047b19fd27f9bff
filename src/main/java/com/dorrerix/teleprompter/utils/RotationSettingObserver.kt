/*
 * Reports the system auto-rotate setting to a callback while the activity is resumed. Registering
 * with the activity's lifecycle in init is enough to wire it up. On each resume it pushes the
 * current value and subscribes to changes, and on pause it unsubscribes, so a change made while
 * paused arrives only as the fresh value on the next resume. onChange runs on the activity's main
 * looper through the Handler given to ContentObserver.
 */
package com.dorrerix.teleprompter.utils

import android.content.ContentResolver
import android.database.ContentObserver
import android.os.Handler
import android.provider.Settings
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

class RotationSettingObserver(activity: FragmentActivity,
                               private val onSettingChanged: (Boolean) -> Unit) : ContentObserver(Handler(activity.mainLooper)), DefaultLifecycleObserver {

    /**
     * Kept so later registration and unregistration use the same resolver.
     */
    private var resolver: ContentResolver = activity.contentResolver

    init {
        activity.lifecycle.addObserver(this)
    }

    private fun isAccelerometerRotationOn(): Boolean {
        // A missing setting falls back to 0, so only a stored value of exactly 1 counts as on.
        return Settings.System.getInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0) == 1
    }

    private fun dispatchRotationState() {
        onSettingChanged(isAccelerometerRotationOn())
    }

    private fun registerObserver() {
        resolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, this)
    }

    private fun unregisterObserver() {
        resolver.unregisterContentObserver(this)
    }

    override fun onChange(selfChange: Boolean) {
        super.onChange(selfChange)
        dispatchRotationState()
    }

    override fun onPause(owner: LifecycleOwner) {
        super.onPause(owner)
        unregisterObserver()
    }

    override fun onResume(owner: LifecycleOwner) {
        super.onResume(owner)
        // Dispatching before registering gives the callback the current state even if the setting
        // never changes while resumed.
        dispatchRotationState()
        registerObserver()
    }
}
