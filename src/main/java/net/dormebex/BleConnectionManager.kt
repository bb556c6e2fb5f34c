/*
 * Keeps at most one single-use BLE device connection alive through a WdProtocolManager and relays
 * its events to registered ConnectionListeners. connectOneTimeDevice installs the manager, and
 * start enables a retry loop on a Handler. While the manager reports that a connection is needed,
 * that loop calls requestConnect. stop or disconnectOneTimeDevice end the loop. The manager's
 * connection callbacks notify listeners and also re-check whether another try should be queued
 * right away, while commands and accepted services reach the manager only when the peripheral name
 * matches.
 */
package net.dormebex

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler

import androidx.lifecycle.LifecycleOwner

import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.WdProtocolManager
import net.dormebex.wdprotocol.models.CommandRequest
import net.dormebex.wdprotocol.models.Message

import timber.log.Timber

/**
 * Manages the connection to a one-time BTLE device and forwards its events to listeners
 *
 */
class BleConnectionManager(private val context: Context, private val lifecycleOwner: LifecycleOwner, private val bluetoothManager: BluetoothManager) : WdProtocolManager.Listener {
    /**
     * Created without a Looper argument, so retries are posted to the Looper of the thread that
     * constructs this class.
     */
    private val handler = Handler()
    /**
     * Gate read by connectionTryNeeded; while false no try is queued, and a try that is already
     * pending ends the loop when it runs.
     */
    private var isStarted: Boolean = false
    /**
     * Set while a tryConnection post is pending, so repeated triggers collapse into one scheduled
     * try.
     */
    private var connectionTryQueued: Boolean = false
    /**
     * The only device manager held; replacing or clearing it decides what the retry loop works on.
     */
    private var wdProtManOneTime: WdProtocolManager? = null
    private val connectionListeners: MutableList<ConnectionListener> = ArrayList()

    fun addConnectionListener(listener: ConnectionListener) {
        connectionListeners.add(listener)
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        connectionListeners.remove(listener)
    }

    fun start() {
        isStarted = true
        queueConnectionTry(false)
    }


    fun stop() {
        isStarted = false
        Timber.v("BleConnectionManager stopped, proceeding with disconnection of ${(wdProtManOneTime?.let { 1 } ?: 0)} devices")
        wdProtManOneTime?.requestDisconnect()
    }


    /**
     * Answers from the single held manager whatever device is passed; the argument appears only in
     * the log, and with no manager the result is false.
     */
    fun isConnected(deviceConnection: DeviceConnection): Boolean {
        val result = wdProtManOneTime?.isConnected()
        if (result != null) return result
        Timber.v("Did not found any WdProtocolManager to check connection status of ${deviceConnection.peripheralName}")
        return false
    }

    /**
     * Connects a single-use BTLE device.
     * Please note that if there is a current wdProtManOneTime device
     * this will be disconnected.
     */
    fun connectOneTimeDevice(deviceConnection: DeviceConnection) {
        val wdProtocolManager = WdProtocolManager(context, bluetoothManager, deviceConnection)
        Timber.v("Adding a new item to connect with name ${deviceConnection.peripheralName} to wdProtManList ")
        wdProtocolManager.addListener(this)
        // The previous manager is not unregistered here, so any callbacks it still sends after
        // being replaced reach the listeners too.
        val currentWdProtokolMan = wdProtManOneTime
        if (currentWdProtokolMan != null) {
            Timber.w("Requiring disconnect from ${currentWdProtokolMan.deviceConnection.peripheralName} " +
                    "before connecting to a new device with name: ${deviceConnection.peripheralName}")
            currentWdProtokolMan.requestDisconnect()
        }
        wdProtManOneTime = wdProtocolManager
        // Queues an immediate try only if start has run and the new manager reports a connection
        // is needed; before start nothing is scheduled.
        onWdProtManListChanged()
    }

    /**
     * Disconnects the current one-time BTLE device if its MAC matches the given one.
     */
    fun disconnectOneTimeDevice(deviceConnection: DeviceConnection) {
        wdProtManOneTime?.apply {
            if (this.deviceConnection.mac == deviceConnection.mac) {
                // Cleared before requesting the disconnect so the resulting onDisconnected
                // callback finds no manager and queues no reconnect.
                wdProtManOneTime = null
                requestDisconnect()
            } else {
                Timber.v("Disconnect requested on ${deviceConnection.mac} but current wdProtManOneTime has ${this.deviceConnection.mac}")
            }
        } ?: Timber.v("Disconnect requested on ${deviceConnection.mac} but wdProtManOneTime is null")
    }


    /**
     * True only when started and a manager exists that reports it needs a connection; a null
     * manager counts as false.
     */
    private fun connectionTryNeeded(): Boolean {
        if (!isStarted) return false
        return wdProtManOneTime?.connectionNeeded() ?: false
    }

    private fun onWdProtManListChanged() {
        if (connectionTryNeeded()) {
            queueConnectionTry(true)

        }
    }

    /**
     * Synchronized so the check and the set of connectionTryQueued happen together; immediate
     * requests use 0 ms and others use CONNECTION_TRY_DELAY_MS, so start waits 1000 ms before the
     * first try.
     */
    @Synchronized
    private fun queueConnectionTry(runImmediately: Boolean = false) {
        if (!connectionTryNeeded()) {
            Timber.v("Connection try not needed, skipping queue operation")
            return
        }
        // A pending try is not re-posted even when runImmediately is true, so an immediate request
        // waits for the one already scheduled.
        if (connectionTryQueued) {
            Timber.v("Connection try queued, skipping queue operation")
            return
        }
        val delay = if (runImmediately) 0L else CONNECTION_TRY_DELAY_MS
        Timber.v("Queuing connection try in ${delay}ms")
        connectionTryQueued = true
        handler.postDelayed({ tryConnection() }, delay)
    }

    /**
     * Re-checks the need on the handler thread because state may have changed since the try was
     * posted.
     */
    private fun tryConnection() {
        if (!connectionTryNeeded()) {
            Timber.v("Connection try not needed, skipping connect try operation")

        } else {
            wdProtManOneTime?.apply {

                val mac = deviceConnection.mac

                // Without a MAC no connect is requested, but the loop still reschedules below.
                if (mac==null){
                    Timber.v("Skipping connection check on ${deviceConnection.peripheralName} because MAC address is null")
                    return@apply
                }

                Timber.v("Performing connection check on ${deviceConnection.peripheralName} with status ${deviceConnection.status} and purpose ${deviceConnection.purpose}")
                // Only idle, failed or disconnected states trigger requestConnect; other states
                // are left alone and checked again on the next pass.
                when (deviceConnection.status) {
                    DeviceConnection.Status.NOT_CONNECTED,
                    DeviceConnection.Status.SHOULD_CONNECT_FAILED,
                    DeviceConnection.Status.DISCONNECTED -> {
                            requestConnect()
                    }

                    else -> {
                    }
                }
            }
        }

        // Cleared first so the re-queue is not skipped; the re-queue uses the default delay,
        // giving a 1000 ms polling loop that ends once no connection is needed or stop has run.
        connectionTryQueued = false
        queueConnectionTry()
    }

    /**
     * Callbacks from WdProtocolManager
     */
    override fun onConnected(deviceConnection: DeviceConnection) {
        connectionListeners.forEach { it.onConnected(deviceConnection) }
        onWdProtManListChanged()
    }


    override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {
        connectionListeners.forEach { it.onDisconnected(deviceConnection, wasConnected) }
        onWdProtManListChanged()
    }

    override fun onConnectionTimeout(deviceConnection: DeviceConnection) {
        connectionListeners.forEach { it.onConnectionTimeout(deviceConnection) }
        onWdProtManListChanged()
    }


    /**
     * Applies only when the held manager's peripheral name matches; otherwise the call does
     * nothing.
     */
    fun setSrvAcceptingCommands(deviceConnection: DeviceConnection, srv: Byte) {
        val manager = wdProtManOneTime
        if (manager != null && manager.deviceConnection.peripheralName == deviceConnection.peripheralName)
            manager.setSrvAcceptingCommands(srv)
    }


    fun removeSrvAcceptingCommands(deviceConnection: DeviceConnection, srv: Byte) {
        val manager = wdProtManOneTime
        if (manager != null && manager.deviceConnection.peripheralName == deviceConnection.peripheralName) {
            manager.removeSrvAcceptingCommands(srv)
        }
    }


    /**
     * Matches by peripheral name, whereas disconnectOneTimeDevice compares MAC; a command with no
     * match is dropped with a debug log.
     */
    fun enqueueCommand(deviceConnection: DeviceConnection, commandRequest: CommandRequest) {
        var found = false
        wdProtManOneTime?.let { manager ->
            if (manager.deviceConnection.peripheralName == deviceConnection.peripheralName) {
                manager.enqueueCommand(commandRequest.dst, commandRequest.srv, commandRequest.opc, commandRequest.payload, commandRequest.timeout)
                found = true
            }
        }
        if (!found) Timber.d("No target found to send message to ${deviceConnection.peripheralName} with $commandRequest")
    }

    /**
     * Message and command events are only forwarded and do not touch the retry loop.
     */
    override fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message) {
        connectionListeners.forEach { it.onInvalidMessageFound(deviceConnection, message) }
    }


    override fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message) {
        connectionListeners.forEach { it.onMessageAvailable(deviceConnection, message) }
    }

    override fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte) {
        connectionListeners.forEach { it.onCommandExpired(deviceConnection, srv, opc) }
    }

    /**
     * Receives each event relayed from the held manager, in the order listeners were added.
     */
    interface ConnectionListener {
        fun onConnected(deviceConnection: DeviceConnection)
        fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean)
        fun onConnectionTimeout(deviceConnection: DeviceConnection)
        fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message)
        fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message)
        fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte)
    }


    companion object {

        /**
         * Wait between retry passes, and before the first try after start.
         */
        private const val CONNECTION_TRY_DELAY_MS = 1000L
    }
}
