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

        override fun onServiceDisconnected(arg0: ComponentName) {
            bleServiceBound = false
        }
    }

    private var bleServiceBound = false

    /**
     * Subclasses that return false here must call bindToBleService themselves; onDestroy still
     * unbinds if a connection was made.
     */
    open fun shouldAutomaticallyBindOnCreate() = true

    fun bindToBleService() {
        val intent = Intent(this, BleConnectionService::class.java)
        bindService(intent, bleServiceConnection, Context.BIND_AUTO_CREATE)
    }

    fun unbindFromBleService() {
        // Unbinding a connection that is not registered throws IllegalArgumentException, so this
        // only unbinds after onServiceConnected has set the flag.
        if (bleServiceBound) {
            unbindService(bleServiceConnection)
            bleServiceBound = false
        }
    }
}
