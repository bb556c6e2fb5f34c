/*
 * Ties the lifetime of the BleCommunicationManager singleton to this service: onCreate starts it,
 * onDestroy stops it, and binding returns a binder that offers no methods.
 */
package net.dormebex

import android.content.Intent
import android.os.Binder
import android.os.IBinder

import androidx.lifecycle.LifecycleService

import timber.log.Timber

class BleConnectionService : LifecycleService() {

    private val binder = LocalBinder()

    /**
     * Returns the local binder of this service
     */
    override fun onBind(intent: Intent): IBinder {
        // Lets LifecycleService dispatch its lifecycle event for binding.
        super.onBind(intent)

        return binder
    }

    override fun onCreate() {
        super.onCreate()
        Timber.d("Ble connection service created")
        BleCommunicationManager.getInstance().start()
    }


    override fun onDestroy() {
        super.onDestroy()
        BleCommunicationManager.getInstance().stop()
        Timber.d("Ble connection service destroyed")
    }

    /**
     * An empty binder class for this service.
     */
    private class LocalBinder : Binder()
}
