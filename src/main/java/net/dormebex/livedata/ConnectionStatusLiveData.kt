/*
 * Turns BleCommunicationManager's connection callbacks into CONNECTED or DISCONNECTED for one
 * DeviceConnection. The listener is attached only between onActive and onInactive. onActive seeds
 * the value from isConnected, so a new observer gets the current state without waiting for the
 * next event.
 */
package net.dormebex.livedata

import androidx.lifecycle.LiveData
import net.dormebex.BleCommunicationManager
import net.dormebex.wdprotocol.DeviceConnection

/**
 * Follows BleCommunicationManager's connection events for one device while observed.
 */
class ConnectionStatusLiveData(private val deviceConnection: DeviceConnection) :
    LiveData<ConnectionStatusLiveData.ConnectionStatus>() {

    enum class ConnectionStatus {
        CONNECTED,
        DISCONNECTED
    }

    private val connectionListener = object : BleCommunicationManager.ConnectionListener() {
        override fun onConnected(deviceConnection: DeviceConnection) {
            postValue(ConnectionStatus.CONNECTED)
        }

        override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {
            postValue(ConnectionStatus.DISCONNECTED)
        }

        // A timeout reports DISCONNECTED, the same as a dropped link.
        override fun onConnectionTimeout(deviceConnection: DeviceConnection) {
            postValue(ConnectionStatus.DISCONNECTED)
        }
    }.also { it.addDeviceConnection(deviceConnection) }

    override fun onActive() {
        super.onActive()
        val manager = BleCommunicationManager.getInstance()
        // Listening before the check, so an event between the two is not lost
        manager.addConnectionListener(connectionListener)
        // The value is set directly here because LiveData calls onActive on the main thread.
        value = if (manager.isConnected(deviceConnection)) ConnectionStatus.CONNECTED else ConnectionStatus.DISCONNECTED
    }

    override fun onInactive() {
        super.onInactive()
        BleCommunicationManager.getInstance().removeConnectionListener(connectionListener)
    }
}
