package net.dormebex.itaevo.ui

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.IBinder

import androidx.appcompat.app.AppCompatActivity

import net.dormebex.BleConnectionService

/**
 * Binds BleConnectionService in onStart and unbinds in onStop, so the service is held only while
 * the activity is started.
 */
abstract class BaseActivity : AppCompatActivity() {
    private var bleServiceBound = false

    override fun onStart() {
        super.onStart()
        if (shouldBindBleService()) {
            bleServiceBound = bindService(
                Intent(this, BleConnectionService::class.java),
                bleServiceConnection,
                Context.BIND_AUTO_CREATE
            )
        }
    }

    override fun onStop() {
        super.onStop()
        // The flag is set once bindService registers the connection, so a stop before
        // onServiceConnected, or after the service disconnected, still unbinds.
        if (bleServiceBound) {
            unbindService(bleServiceConnection)
            bleServiceBound = false
        }
    }

    /**
     * Subclasses return false to skip binding.
     */
    open fun shouldBindBleService() = true

    private val bleServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            bleServiceBound = true
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The binding stays registered until onStop unbinds it
        }
    }
}
