package net.dormebex.service

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder
import androidx.lifecycle.LifecycleService
import net.dormebex.BleConnectionService

open class BleBoundService : LifecycleService() {

    override fun onCreate() {
        super.onCreate()
        if (shouldAutomaticallyBindOnCreate()) {
            bindToBleService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        unbindFromBleService()
    }

    private val bleServiceConnection = object : ServiceConnection {

        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            bleServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binding stays registered until unbindFromBleService
        }
    }

    private var bleServiceBound = false

    /**
     * Subclasses that return false here must call bindToBleService themselves; onDestroy still
     * unbinds if a binding was registered.
     */
    open fun shouldAutomaticallyBindOnCreate() = true

    fun bindToBleService() {
        val intent = Intent(this, BleConnectionService::class.java)
        bleServiceBound = bindService(intent, bleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbindFromBleService() {
        // Unbinding a connection that is not registered throws IllegalArgumentException, so this
        // only unbinds after bindService has registered it, connected or not.
        if (bleServiceBound) {
            unbindService(bleServiceConnection)
            bleServiceBound = false
        }
    }
}
