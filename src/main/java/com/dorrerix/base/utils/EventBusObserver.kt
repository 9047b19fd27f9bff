/*
 * Ties the lifecycle owner's EventBus registration to its lifecycle. The owner, not this observer,
 * is registered on the default bus in onCreate and unregistered in onDestroy.
 */
package com.dorrerix.base.utils

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.greenrobot.eventbus.EventBus
import timber.log.Timber

/**
 * Service、Receiver场景不适用该方式。
 */
class EventBusObserver : DefaultLifecycleObserver {

    override fun onCreate(owner: LifecycleOwner) {
        Timber.d("EventBusObserverLog onCreate $owner")
        // EventBus rejects a subscriber class that has no @Subscribe methods, so the owner must
        // declare at least one.
        EventBus.getDefault().register(owner)
    }

    override fun onStart(owner: LifecycleOwner) {
    }

    override fun onResume(owner: LifecycleOwner) {
    }

    override fun onPause(owner: LifecycleOwner) {
    }

    override fun onStop(owner: LifecycleOwner) {
    }

    override fun onDestroy(owner: LifecycleOwner) {
        Timber.d("EventBusObserverLog onDestroy $owner")
        EventBus.getDefault().unregister(owner)
    }

}
