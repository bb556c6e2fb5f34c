/*
 * Wraps a BLE scanner and a BleConnectionManager behind one shared instance and fans their events
 * out to four listener collections. Scanner callbacks go to scanListeners, connection events go to
 * connectionListeners, and protocol messages go to messageListeners and allMessagesListeners. The
 * connection and message listener types drop any event whose peripheralName matches none of the
 * connections they were given. Commands are posted to a Handler and then enqueued on the
 * connection manager. The suspend helpers turn these callbacks into return values by registering a
 * one-shot listener before they act. init() must run before getInstance(), and start() and stop()
 * drive both the lifecycle registry and the connection manager.
 */
package net.dormebex

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.delay
import net.dormebex.ble.BleDeviceScanner
import net.dormebex.ble.BluetoothDeviceWithManufacturerData
import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.models.CommandRequest
import net.dormebex.wdprotocol.models.Message
import timber.log.Timber

/**
 * The constructor is private, so instances come only from the companion's init(), which builds a
 * fresh manager with its own scanner and connection manager on every call.
 */
class BleCommunicationManager private constructor(val context: Context): LifecycleOwner {

    /**
     * The lifecycle that getLifecycle() reports; only start() and stop() move it, with ON_START
     * and ON_STOP.
     */
    private val lifecycleRegistry = LifecycleRegistry(this)
    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that constructs the
     * manager, which is the thread calling init(); that thread needs a Looper, and sendCommand
     * posts its work there.
     */
    private val handler = Handler()

    private val bluetoothManager: BluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager

    private val foregroundBleDeviceScanner = BleDeviceScanner(this.bluetoothManager)
    private val bleConnectionManager = BleConnectionManager(context, this, bluetoothManager)

    val scanListeners = mutableListOf<ScanListener>()
    val connectionListeners = mutableListOf<ConnectionListener>()
    /**
     * The add and remove methods replace this list instead of editing it, under the lock on this,
     * so a dispatch keeps iterating the list it started with.
     */
    var messageListeners: List<MessageListener> = mutableListOf()   //It is a read-often, rare-editable collection
    val allMessagesListeners = mutableListOf<AllMessagesListener>()

    val bleDevicesScanRunning : Boolean get() = foregroundBleDeviceScanner.bleDevicesScanRunning

    /**
     * Forwards each scanner callback unchanged to every registered ScanListener, holding the
     * list's lock so that adds and removes wait until the dispatch ends.
     */
    private val bleDeviceScannerScanListener = object : BleDeviceScanner.ScanListener() {

        override fun onScanStarted() {
            synchronized(scanListeners) {
                scanListeners.forEach {
                    it.onScanStarted()
                }
            }
        }

        override fun onScanStopped() {
            synchronized(scanListeners) {
                scanListeners.forEach {
                    it.onScanStopped()
                }
            }
        }

        override fun onDeviceDiscovered(bluetoothDevice: BluetoothDevice) {
            synchronized(scanListeners) {
                scanListeners.forEach {
                    it.onDeviceDiscovered(bluetoothDevice)
                }
            }
        }

        override fun onScanResultDiscovered(scanResult: ScanResult) {
            synchronized(scanListeners) {
                scanListeners.forEach {
                    it.onScanResultDiscovered(scanResult)
                }
            }
        }
    }

    /**
     * Bridges BleConnectionManager callbacks into this class's listeners. Connection events
     * iterate a toList() copy, so a listener may remove itself from inside its callback without
     * breaking the loop, as the one in waitIsConnected does. The lock is re-entrant on the same
     * thread, so that removal does not block.
     */
    private val bleConnectionManagerConnectionListener = object : BleConnectionManager.ConnectionListener {
        override fun onConnected(deviceConnection: DeviceConnection) {
            // Runs before any ConnectionListener hears of the connection.
            triggerCommandOnConnected(deviceConnection)

            synchronized(connectionListeners) {
                connectionListeners.toList().forEach {
                    it.onConnectedUnfiltered(deviceConnection)
                }
            }
        }

        override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {
            synchronized(connectionListeners) {
                connectionListeners.toList().forEach {
                    it.onDisconnectedUnfiltered(deviceConnection, wasConnected)
                }
            }
        }

        override fun onConnectionTimeout(deviceConnection: DeviceConnection) {
            synchronized(connectionListeners) {
                connectionListeners.toList().forEach {
                    it.onConnectionTimeoutUnfiltered(deviceConnection)
                }
            }
        }

        override fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message) {
            // A callback that removes itself, as in sendCommandSuspend, swaps in a new list, so
            // the loop already running keeps iterating the old one and the removal holds from the
            // next event.
            synchronized(messageListeners) {
                messageListeners.forEach {
                    it.onInvalidMessageFoundUnfiltered(deviceConnection, message)
                }
            }
        }

        override fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message) {
            synchronized(messageListeners) {
                messageListeners.forEach {
                    it.onMessageAvailableUnfiltered(deviceConnection, message)
                }
            }

            // Unlike messageListeners, these receive every message with no per-connection filter,
            // after the filtered listeners have run.
            synchronized(allMessagesListeners) {
                allMessagesListeners.forEach {
                    it.onMessageAvailable(deviceConnection, message)
                }
            }
        }

        override fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte) {
            synchronized(messageListeners) {
                messageListeners.forEach {
                    it.onCommandExpiredUnfiltered(deviceConnection, srv, opc)
                }
            }
        }

    }

    /**
     * Registers the two bridges once per instance; from here on, every scanner and
     * connection-manager event reaches this class's listeners.
     */
    init {
        foregroundBleDeviceScanner.addScanListener(bleDeviceScannerScanListener)
        bleConnectionManager.addConnectionListener(bleConnectionManagerConnectionListener)
    }

    override fun getLifecycle(): Lifecycle {
        return lifecycleRegistry
    }

    fun start() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START)
        bleConnectionManager.start()
    }

    fun stop() {
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
        bleConnectionManager.stop()
    }

    private fun getAdapter() : BluetoothAdapter {
        return bluetoothManager.adapter
    }

    fun isConnected(deviceConnection: DeviceConnection) : Boolean =
        bleConnectionManager.isConnected(deviceConnection)

    /**
     * Disconnects, pauses reconnectDelay milliseconds (200 by default), reconnects, then suspends
     * in waitIsConnected. It returns true only if the device connects before a disconnect or
     * timeout event for it arrives.
     */
    suspend fun disconnectAndWaitReconnect(deviceConnection: DeviceConnection, reconnectDelay: Long = 200) : Boolean {
        bleConnectionManager.disconnectOneTimeDevice(deviceConnection)
        delay(reconnectDelay)
        bleConnectionManager.connectOneTimeDevice(deviceConnection)
        return waitIsConnected(deviceConnection)
    }

    /**
     * Returns at once when the device is already connected. Otherwise it suspends until the first
     * connected, disconnected or timeout event whose peripheralName matches, and returns true only
     * for connected.
     */
    suspend fun waitIsConnected(deviceConnection: DeviceConnection) : Boolean {
        if (isConnected(deviceConnection)) {
            return true
        }

        return suspendCoroutine {
            // A one-shot listener: whichever event comes first removes it and resumes the
            // coroutine.
            val connectionListener = object : ConnectionListener() {
                override fun onConnected(deviceConnection: DeviceConnection) {
                    continueWithResult(true)
                }

                override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {
                    continueWithResult(false)
                }

                override fun onConnectionTimeout(deviceConnection: DeviceConnection) {
                    continueWithResult(false)
                }

                private fun continueWithResult(result: Boolean) {
                    removeConnectionListener(this)
                    it.resume(result)
                }
            }
            // The filter is set before registration, so the listener never reacts to events for
            // other devices.
            connectionListener.addDeviceConnection(deviceConnection)

            // The state is checked again here, under the lock that the connection events are
            // dispatched with, so none falls between the check and the registration. A device that
            // is already connected resumes with true and never registers the listener.
            synchronized(connectionListeners) {
                if (isConnected(deviceConnection)) {
                    it.resume(true)

                } else {
                    addConnectionListener(connectionListener)
                }
            }
        }
    }

    /**
     * Duplicates are ignored, so a listener registered twice still gets one call per event.
     */
    fun addScanListener(listener: ScanListener) {
        synchronized(scanListeners) {
            if (!scanListeners.contains(listener)) {
                scanListeners.add(listener)
            }
        }
    }

    fun removeScanListener(listener: ScanListener) {
        synchronized(scanListeners) {
            scanListeners.remove(listener)
        }
    }

    fun addConnectionListener(listener: ConnectionListener) {
        synchronized(connectionListeners) {
            if (!connectionListeners.contains(listener)) {
                connectionListeners.add(listener)
            }
        }
    }

    fun removeConnectionListener(listener: ConnectionListener) {
        synchronized(connectionListeners) {
            connectionListeners.remove(listener)
        }
    }

    fun addMessageListener(listener: MessageListener) {
        // One lock for every swap: the list itself changes with each one
        synchronized(this) {
            // A listener already present leaves the list as it is, so one dispatch never reaches
            // it twice.
            if (!messageListeners.contains(listener)) {
                val newList = mutableListOf<MessageListener>()
                newList.addAll(messageListeners)
                newList.add(listener)
                messageListeners = newList
            }
        }
    }

    /**
     * Rebuilds the list without every entry equal to listener. Removing a listener that is not
     * present still swaps in an equal copy.
     */
    fun removeMessageListener(listener: MessageListener) {
        synchronized(this) {
            val newList = mutableListOf<MessageListener>()
            messageListeners.forEach {
                if (it != listener) {
                    newList.add(it)
                }
            }
            messageListeners = newList
        }
    }

    fun addAllMessageListener(listener: AllMessagesListener) {
        synchronized(allMessagesListeners) {
            if (!allMessagesListeners.contains(listener)) {
                allMessagesListeners.add(listener)
            }
        }
    }

    fun removeAllMessageListener(listener: AllMessagesListener) {
        synchronized(allMessagesListeners) {
            allMessagesListeners.remove(listener)
        }
    }

    fun startForegroundBleDevicesScan() {
        foregroundBleDeviceScanner.startBleDevicesScan()
    }

    fun stopForegroundBleDevicesScan() {
        foregroundBleDeviceScanner.stopBleDevicesScan()
    }

    /**
     * Builds a FIRST_CONNECT connection from the manufacturer-data string and the MAC, starts
     * connecting, and returns at once. The caller can hand the result to addDeviceConnection on
     * its listeners, whose filters match later events by peripheralName alone.
     */
    fun connectDevice(bluetoothDevice: BluetoothDeviceWithManufacturerData) : DeviceConnection {
        Timber.d("[BleCommunicationManager] connect one time device")
        val deviceConnection = DeviceConnection(
            purpose = DeviceConnection.Purpose.FIRST_CONNECT,
            peripheralName = bluetoothDevice.manufacturerDataString,
            mac = bluetoothDevice.device.address
        )
        bleConnectionManager.connectOneTimeDevice(deviceConnection)

        return deviceConnection
    }

    /**
     * Builds a new NONE-purpose connection for the device instead of reusing one from
     * connectDevice, and returns it after asking the connection manager to disconnect.
     */
    fun disconnectDevice(bluetoothDevice: BluetoothDeviceWithManufacturerData) : DeviceConnection {
        val deviceConnection = DeviceConnection(
            purpose = DeviceConnection.Purpose.NONE,
            peripheralName = bluetoothDevice.manufacturerDataString,
            mac = bluetoothDevice.device.address
        )

        bleConnectionManager.disconnectOneTimeDevice(deviceConnection)

        return deviceConnection
    }

    fun disconnectDeviceConnection(deviceConnection: DeviceConnection) {
        bleConnectionManager.disconnectOneTimeDevice(deviceConnection)
    }

    /**
     * Branches on the connection's purpose; every branch is empty here, so connection events pass
     * straight on to the listeners.
     */
    private fun triggerCommandOnConnected(deviceConnection: DeviceConnection) {
        when(deviceConnection.purpose) {
        DeviceConnection.Purpose.FIRST_CONNECT -> {
            //nothing for the moment
        }
        DeviceConnection.Purpose.PAIRED -> {
            //nothing for the moment
        }
        DeviceConnection.Purpose.NONE -> {}
        }

    }

    fun setSrvAcceptingCommands(deviceConnection: DeviceConnection, srv: Byte) {
        bleConnectionManager.setSrvAcceptingCommands(deviceConnection, srv)
    }

    fun removeSrvAcceptingCommands(deviceConnection: DeviceConnection, srv: Byte) {
        bleConnectionManager.removeSrvAcceptingCommands(deviceConnection, srv)
    }

    /**
     * Posts the enqueue to the handler's Looper after delay milliseconds. Even with the default of
     * 0, it runs on a later pass of that Looper, never inside this call.
     */
    fun sendCommand(deviceConnection: DeviceConnection, commandRequest: CommandRequest, delay: Long = 0) {
        handler.postDelayed({
            bleConnectionManager.enqueueCommand(deviceConnection, commandRequest)
        }, delay)
    }

    suspend fun sendCommandSuspend(deviceConnection: DeviceConnection, commandRequest: CommandRequest, delay: Long = 0) : SendCommandResult {
        // Null means the command expects no reply. Otherwise the result lists the opc values that
        // count as a response on the same srv.
        val responseOpcs = Message.getResponseOpcs(commandRequest.srv, commandRequest.opc)

        return suspendCoroutine {
            val messageListener = object : MessageListener() {

                override fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message) {
                    // Example: srv 3 with response opcs [5, 6]. A message with srv 3 and opc 6
                    // resumes with ResponseAvailable, while srv 3 with opc 7 is ignored and the
                    // wait goes on.
                    if (commandRequest.srv == message.srv && responseOpcs?.contains(message.opc) == true) {
                        continueWithResult(SendCommandResult.ResponseAvailable(message))
                    }
                }

                override fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message) {
                    //Nothing in this case
                }

                override fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte) {
                    // Only an expiry for this exact srv and opc ends the wait.
                    if (commandRequest.srv == srv && commandRequest.opc == opc) {
                        continueWithResult(SendCommandResult.CommandExpired)
                    }
                }

                // The listener drops itself after resuming; the dispatch loop already under way
                // keeps its own list, so the removal holds from the next message.
                private fun continueWithResult(result: SendCommandResult) {
                    it.resume(result)
                    removeMessageListener(this)
                }

            }

            // Registered before sending, so a reply that arrives right after the enqueue cannot be
            // missed.
            if (responseOpcs != null) {
                messageListener.addDeviceConnection(deviceConnection)
                addMessageListener(messageListener)
            }

            sendCommand(deviceConnection, commandRequest, delay)

            // Resumes at once without waiting for the posted enqueue; with no reply to wait for,
            // no listener is ever added.
            if (responseOpcs == null) {
                it.resume(SendCommandResult.MessageWithoutResponseSent)
            }

        }
    }

    /**
     * Sends with no delay and unwraps the reply. On expiry it awaits onCommandExpired and returns
     * null. A command with no response opcs throws RuntimeException, so only commands that expect
     * a reply belong here.
     */
    suspend fun sendCommandSuspendWithResponse(deviceConnection: DeviceConnection, commandRequest: CommandRequest,
                                               onCommandExpired: suspend () -> Unit) : SendCommandResult.ResponseAvailable? {

        return when(val sendResult = sendCommandSuspend(deviceConnection, commandRequest)) {
            is SendCommandResult.ResponseAvailable -> sendResult
            is SendCommandResult.CommandExpired -> {
                onCommandExpired()
                null
            }
            is SendCommandResult.MessageWithoutResponseSent -> {
                throw RuntimeException("Unexpected response $sendResult")
            }
        }
    }

    /**
     * The three outcomes of sendCommandSuspend: a matching reply, an expiry for the same srv and
     * opc, or immediate completion for a command that expects no reply.
     */
    sealed class SendCommandResult {
        class ResponseAvailable(val message: Message): SendCommandResult()
        object CommandExpired: SendCommandResult()
        object MessageWithoutResponseSent: SendCommandResult()
    }

    /**
     * Base for per-connection message listeners. The Unfiltered methods, which the manager calls,
     * pass an event to the abstract callback once for each stored connection whose peripheralName
     * equals the event's. With no stored connection nothing is delivered; with the same name
     * stored twice, the callback runs twice.
     */
    abstract class MessageListener {
        /**
         * Guarded by its own lock. Entries are matched by peripheralName only, not by mac or
         * purpose.
         */
        private val filteredDeviceConnections = mutableListOf<DeviceConnection>()

        fun addDeviceConnection(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.add(deviceConnection)
            }
        }

        /**
         * Removes one matching entry; other entries with the same peripheralName keep matching.
         */
        fun removeDeviceConnection(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.remove(deviceConnection)
            }
        }

        fun clearDeviceConnections() {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.clear()
            }
        }

        open fun onInvalidMessageFoundUnfiltered(deviceConnection: DeviceConnection, message: Message) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onInvalidMessageFound(deviceConnection, message)
                    }
                }
            }
        }

        abstract fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message)

        /**
         * Iterates the live list, unlike ConnectionListener's copies, so the callback must not add
         * or remove connections on this listener.
         */
        open fun onMessageAvailableUnfiltered(deviceConnection: DeviceConnection, message: Message) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onMessageAvailable(deviceConnection, message)
                    }
                }
            }
        }

        abstract fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message)

        open fun onCommandExpiredUnfiltered(deviceConnection: DeviceConnection, srv: Byte, opc: Byte) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onCommandExpired(deviceConnection, srv, opc)
                    }
                }
            }
        }

        abstract fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte)

    }

    interface AllMessagesListener {
        fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message)
    }
    /**
     * Filters connection events the same way MessageListener filters messages. Each Unfiltered
     * method walks a toList() copy, so a callback may change this listener's connections while the
     * loop runs.
     */
    abstract class ConnectionListener {
        private val filteredDeviceConnections = mutableListOf<DeviceConnection>()

        fun addDeviceConnection(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.add(deviceConnection)
            }
        }

        fun removeDeviceConnection(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.remove(deviceConnection)
            }
        }

        fun clearDeviceConnections() {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.clear()
            }
        }

        open fun onConnectedUnfiltered(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.toList().forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onConnected(deviceConnection)
                    }
                }
            }
        }

        abstract fun onConnected(deviceConnection: DeviceConnection)

        open fun onDisconnectedUnfiltered(deviceConnection: DeviceConnection,
                                          wasConnected: Boolean) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.toList().forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onDisconnected(deviceConnection, wasConnected)
                    }
                }
            }
        }

        abstract fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean)

        open fun onConnectionTimeoutUnfiltered(deviceConnection: DeviceConnection) {
            synchronized(filteredDeviceConnections) {
                filteredDeviceConnections.toList().forEach {
                    if (it.peripheralName == deviceConnection.peripheralName) {
                        onConnectionTimeout(deviceConnection)
                    }
                }
            }
        }

        abstract fun onConnectionTimeout(deviceConnection: DeviceConnection)

    }

    /**
     * Receives every scanner event, with no device filter.
     */
    interface ScanListener {

        fun onScanStarted()

        fun onScanStopped()

        fun onDeviceDiscovered(bluetoothDevice: BluetoothDevice)

        fun onScanResultDiscovered(scanResult: ScanResult)
    }

    /**
     * Holds the one shared manager. init() replaces any earlier instance, and listeners added to
     * the old instance are not moved over.
     */
    companion object {
        private var instance: BleCommunicationManager? = null

        /**
         * Throws RuntimeException until init() has run at least once.
         */
        fun getInstance(): BleCommunicationManager {
            if (instance == null) {
                throw RuntimeException("You should call init() to use this class")
            }

            return instance!!
        }

        fun init(context: Context) {
            instance = BleCommunicationManager(context)
        }
    }
}
