/*
 * Links one BLE peripheral to a framed message protocol. It keeps the connection status in the
 * shared DeviceConnection, sends outgoing commands one at a time through a queue, and passes
 * decoded incoming messages to registered listeners. A command is enqueued, then a handler loop
 * that reschedules itself every 100 ms sends the head command and later drops it once it needs no
 * response or its deadline passes. Notifications on the data characteristic are split into chunks
 * and fed to Protocol, which calls back onMessageAvailable; a message whose opcode matches a
 * response opcode of the head command removes that command.
 */
package net.dormebex.wdprotocol

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Handler
import androidx.core.os.HandlerCompat
import com.tallevio.kotlin.utils.toHex
import com.tallevio.kotlin.utils.toStringHexValues
import java.util.ArrayList
import java.util.concurrent.LinkedBlockingQueue
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import net.dormebex.ble.Ble
import net.dormebex.ble.BleManager
import net.dormebex.wdprotocol.DeviceConnection.Status
import net.dormebex.wdprotocol.models.Command
import net.dormebex.wdprotocol.models.Message
import net.dormebex.wdprotocol.utils.CharacteristicPayloadUtils
import timber.log.Timber

/**
 * Registers itself with its own BleManager and Protocol at construction, so destroy must be called
 * to detach from both.
 */
class WdProtocolManager(
    val context: Context,
    bluetoothManager: BluetoothManager,
    val deviceConnection: DeviceConnection,
) : BleManager.BleListener, Protocol.Listener {

    /**
     * When non-null, only commands with this srv are written. Other commands are still marked
     * IN_FLIGHT without being written, so they later leave the queue through the expiry path or
     * the no-response path.
     */
    private var srvAcceptingCommands: Byte? = null

    /**
     * Every callback receives the same deviceConnection this manager was built with.
     */
    interface Listener {
        fun onConnected(deviceConnection: DeviceConnection)
        fun onConnectionTimeout(deviceConnection: DeviceConnection)
        fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean)
        fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message)
        fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message)
        fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte)
    }

    /**
     * The no-argument Handler binds to the Looper of the constructing thread, so that thread must
     * have one. Both the connection timeout and the queue polling run here.
     */
    private val handler: Handler = Handler()
    /**
     * Tags only the timeout runnable, so removeCallbacksAndMessages with this token cancels the
     * pending timeout without touching the queue polling posts.
     */
    private val connectionTimeoutToken = Any()
    private val listeners: MutableList<Listener> = ArrayList()
    var protocol: Protocol = Protocol()
    var bleManager: BleManager = BleManager(context, bluetoothManager)
    var commandQueue = LinkedBlockingQueue<Command>()
    /**
     * True while a delayed polling run is pending, guarded by commandQueueCheckLock, so that no
     * more than one polling chain exists at a time.
     */
    var commandQueueCheckQueued = false

    /**
     * Lock order is commandQueueCheckLock then commandQueueLock, as taken in loopCommandQueue. All
     * other paths take only commandQueueLock. The nested re-entry through shouldLoopOnCommandQueue
     * works because intrinsic locks are reentrant.
     */
    private val commandQueueCheckLock = Any()
    private val commandQueueLock = Any()

    companion object {
        private const val QUEUE_CHECK_PERIOD_MS = 100L
    }

    init {
        bleManager.addListener(this)
        protocol.addListener(this)
    }

    fun destroy() {
        protocol.removeListener(this)
        bleManager.removeListener(this)
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    private fun tryConnection() {
        if (deviceConnection.mac != null) {
            connect()
        }
    }

    fun isConnected(): Boolean {
        return deviceConnection.status == Status.CONNECTED
    }

    /**
     * The status is set before the connect attempt, so the timeout check and connectionNeeded both
     * see SHOULD_CONNECT.
     */
    fun requestConnect() {

        deviceConnection.status = Status.SHOULD_CONNECT

        tryConnection()

        // Fires after 30 s and acts only if no state change happened in the meantime. With a null
        // mac no connect is attempted, so this timeout is the only outcome. A new request replaces
        // the timeout of an earlier one.
        handler.removeCallbacksAndMessages(connectionTimeoutToken)
        HandlerCompat.postDelayed(handler, {
            if (deviceConnection.status == Status.SHOULD_CONNECT) {
                deviceConnection.status = Status.SHOULD_CONNECT_FAILED
                Timber.v("${deviceConnection.mac} - Connection request timed out")

                bleManager.close()

                listeners.forEach { it.onConnectionTimeout(deviceConnection) }
            }
        }, connectionTimeoutToken, Ble.Const.CONNECT_TIMEOUT)
    }

    /**
     * The status is set before close, so the resulting onDisconnected reports wasConnected as true
     * even if the link never reached CONNECTED.
     */
    fun requestDisconnect() {
        deviceConnection.status = Status.DISCONNECT_REQUESTED
        bleManager.close()
    }

    /**
     * Returns true only for states with no active, pending or requested connection. The when is
     * exhaustive over Status, so adding a status forces a decision here.
     */
    fun connectionNeeded(): Boolean {
        return when (deviceConnection.status) {
            Status.SHOULD_CONNECT,
            Status.DISCONNECT_REQUESTED,
            Status.CONNECTED,
            -> false
            Status.NOT_CONNECTED,
            Status.SHOULD_CONNECT_FAILED,
            Status.DISCONNECTED -> true
        }
    }

    /**
     * tryConnection checks mac first, so the exception only fires for a direct call with a null
     * mac.
     */
    private fun connect() {
        if (deviceConnection.mac == null)
            throw RuntimeException("${deviceConnection.peripheralName} - Connect performed on a DeviceConnection with empty mac")
        bleManager.connect(deviceConnection.mac!!)
    }

    fun setSrvAcceptingCommands(srv: Byte) {
        srvAcceptingCommands = srv
    }

    /**
     * Clears the filter only when srv matches the current value. A mismatch or a null filter is
     * just logged and leaves the filter as it was.
     */
    fun removeSrvAcceptingCommands(srv: Byte) {
        if (srvAcceptingCommands != null && srvAcceptingCommands == srv) {
            srvAcceptingCommands = null
        } else {
            Timber.v(
                "${deviceConnection.mac} - Required srv accepting commands to remove (${
                    srv.toHex()
                }) is not" +
                        " current srvAcceptingCommands (${
                            srvAcceptingCommands?.toHex()
                        })"
            )
        }
    }

    /**
     * The deadline computed here is provisional: sendCommand recomputes it from the send time. For
     * example, a timeout of 5000 enqueued at T gives T+5000, but a send at T+300 moves it to
     * T+5300.
     */
    fun enqueueCommand(dst: Byte, srv: Byte, opc: Byte, payload: ByteArray, timeout: Long) {
        synchronized (commandQueueLock) {
            val timestamp = System.currentTimeMillis()
            Timber.v(
                "Enqueued command to ${deviceConnection.mac} with dst " + dst.toHex()
                        + " srv " + srv.toHex() + " opc " + opc.toHex() + " raw payload is "
                        + payload.toStringHexValues() + ", timeout is $timeout"
            )
            commandQueue.add(
                Command(
                    dst,
                    srv,
                    opc,
                    Message.getResponseOpcs(srv, opc),
                    payload,
                    timestamp,
                    timeout,
                    timestamp + timeout,
                    Command.Status.QUEUED
                )
            )
        }
        // Called outside commandQueueLock so that loopCommandQueue can take commandQueueCheckLock
        // first, keeping the lock order.
        loopCommandQueue()
    }

    private fun shouldLoopOnCommandQueue() = synchronized(commandQueueLock) {
        commandQueue.size > 0
    }

    /**
     * Handles the head command immediately, then schedules another check 100 ms later while the
     * queue is non-empty. Polling therefore stops once the queue drains, and the next enqueue
     * restarts it. For example, two quick enqueues produce one chain: the second call sees
     * commandQueueCheckQueued and returns.
     */
    private fun loopCommandQueue() {
        synchronized(commandQueueCheckLock) {
            if (shouldLoopOnCommandQueue()) {
                if (commandQueueCheckQueued) {
                    Timber.v("${deviceConnection.mac} - Command queue loop already queued, skipping loop operation")
                    return
                }

                checkCommandQueue()

                commandQueueCheckQueued = true
                handler.postDelayed({
                    synchronized(commandQueueCheckLock) {
                        commandQueueCheckQueued = false
                        loopCommandQueue()
                    }
                }, QUEUE_CHECK_PERIOD_MS)
            } else {
                Timber.v("${deviceConnection.mac} - Command queue loop not needed, skipping loop operation")
            }
        }
    }

    /**
     * Only the head is examined on each tick, so commands go out strictly in FIFO order and one at
     * a time. QUEUED is sent. IN_FLIGHT without a needed response is dropped on the next tick,
     * about 100 ms after sending. IN_FLIGHT awaiting a response stays until a matching message
     * arrives or its deadline passes.
     */
    private fun checkCommandQueue() {
        synchronized(commandQueueLock) {
            if (shouldLoopOnCommandQueue()) {
                commandQueue.peek()?.let {
                    when (it.status) {
                        Command.Status.QUEUED -> sendCommand(it)
                        Command.Status.IN_FLIGHT -> {
                            if (it.requiresResponse.not()) {
                                commandQueue.poll()
                                onCommandWithoutResponseSent(it)
                            } else if (System.currentTimeMillis() > it.expireTimeStamp) {
                                commandQueue.poll()
                                commandExpired(it)
                            }
                        }
                        else -> {}
                    }
                }
            } else {
                Timber.v("${deviceConnection.mac} - Noting to do during checkCommandQueue()")
            }
        }
    }

    /**
     * Timestamps and status are set before the connectivity and srv checks. A command that is not
     * written therefore still runs its timeout and leaves the queue through the normal paths.
     */
    private fun sendCommand(command: Command) {
        Timber.v("Send command to ${deviceConnection.mac} with " + command.srv.toHex() + " " + command.opc.toHex() + " raw payload is " + command.payload.toStringHexValues())
        command.sentTimeStamp = System.currentTimeMillis()
        command.expireTimeStamp = command.sentTimeStamp + command.timeout
        command.status = Command.Status.IN_FLIGHT

        if (isConnected().not()) {
            Timber.v("Sending command to ${deviceConnection.mac} with ${command.srv.toHex()} ${command.opc.toHex()} - device is not connected aborting send")
            return
        }

        if (srvAcceptingCommands != null && command.srv != srvAcceptingCommands!!) {
            Timber.v("${deviceConnection.mac} - Command with srv ${command.srv.toHex()} opc ${command.opc.toHex()} not sent because we are accepting commands only on srv ${srvAcceptingCommands!!.toHex()}")
            return
        }

        val message = Protocol.encode(command.payload, command.dst, command.srv, command.opc)

        // The writes run in a coroutine, so this method returns before any chunk is written.
        // Within that coroutine, chunks go out in packet order, then chunk order.
        GlobalScope.launch {
            for (packet in message.packets) {
                for (chunk in packet.chunks) {
                    Timber.v("${deviceConnection.mac} - Sending RAW chunk: ${chunk.rawData.toStringHexValues()}")

                    bleManager.writeCharacteristic(
                        Ble.RemoteDevice.SERVICE_UUID,
                        Ble.RemoteDevice.Characteristics.CRT_UNACK_DATA_UUID,
                        chunk.rawData
                    )

                }
            }
        }
    }

    private fun commandExpired(command: Command) {
        Timber.v("Command to ${deviceConnection.mac} with ${command.srv.toHex()} ${command.opc.toHex()} expired")
        listeners.forEach { it.onCommandExpired(deviceConnection, command.srv, command.opc) }
    }

    override fun onConnected() {
        Timber.v("${deviceConnection.mac} moving to connected state")
        deviceConnection.status = Status.CONNECTED
        listeners.forEach { it.onConnected(deviceConnection) }
    }

    /**
     * wasConnected is true when the link was up or a disconnect had been requested; otherwise this
     * was a failed or pending attempt.
     */
    override fun onDisconnected() {
        val wasConnected = deviceConnection.status == Status.CONNECTED
                || deviceConnection.status == Status.DISCONNECT_REQUESTED
        Timber.v("${deviceConnection.mac} moving to disconnected state")
        deviceConnection.status = Status.DISCONNECTED
        listeners.forEach { it.onDisconnected(deviceConnection, wasConnected) }
    }

    override fun onCharacteristicChanged(characteristic: BluetoothGattCharacteristic) {
        processRawCharacteristicPayload(characteristic)
    }

    private fun processRawCharacteristicPayload(characteristic: BluetoothGattCharacteristic) {

        // Notifications on other characteristics are ignored.
        if (characteristic.uuid == Ble.RemoteDevice.Characteristics.CRT_UNACK_DATA_UUID) {

            Timber.v("${deviceConnection.mac} - Received characteristic updated ${characteristic.uuid} - ${characteristic.value.toStringHexValues()}")
            val chunks =
                CharacteristicPayloadUtils.splitCharacteristicPayloadInChunks(characteristic.value)
            chunks.forEach { chunk ->
                Timber.v("${deviceConnection.mac} - Received chunk - ${chunk.toStringHexValues()}")
                protocol.addRawChunkPayload(chunk)
            }
            // Any received data pushes the head command's deadline to now plus its timeout, so a
            // long multi-chunk response is not expired mid-transfer. For example, with a timeout
            // of 3000, a chunk arriving at 3500 moves the deadline to 6500.
            synchronized(commandQueueLock) {
                commandQueue.peek()?.let {
                    Timber.v(
                        "Received ${chunks.size} chunks, moving expire timestamp of ${deviceConnection.mac} with ${it.srv.toHex()} ${it.opc.toHex()}"
                    )
                    it.expireTimeStamp = System.currentTimeMillis() + it.timeout
                }
            }
        }
    }

    override fun onInvalidMessageFound(message: Message) {
        Timber.v("Invalid message found of ${deviceConnection.mac}")
        listeners.forEach { it.onInvalidMessageFound(deviceConnection, message) }
    }

    override fun onMessageAvailable(message: Message) {
        Timber.v("Message available of ${deviceConnection.mac} with ${message.srv.toHex()} ${message.opc.toHex()} - ${message.payload.toStringHexValues()}")

        synchronized(commandQueueLock) {
            val command = commandQueue.peek()
            // Only the opcode is compared, not srv or dst. Listeners receive every message,
            // whether or not it matched the head command.
            if (command != null && command.responseOpcs?.contains(message.opc) == true) {
                Timber.v("Received message was at top of commands queue, removing")
                commandQueue.poll()
            }
        }

        listeners.forEach { it.onMessageAvailable(deviceConnection, message) }
    }

    private fun onCommandWithoutResponseSent(command: Command) {
        Timber.v("Command without response sent to ${deviceConnection.mac} with ${command.srv.toHex()} ${command.opc.toHex()} raw payload is " + command.payload.toStringHexValues())
    }

    /**
     * Equality and hashCode depend only on peripheralName, so two managers for the same peripheral
     * name count as equal in sets and map keys.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is WdProtocolManager) return false

        return this.deviceConnection.peripheralName == other.deviceConnection.peripheralName
    }

    override fun hashCode(): Int {
        return this.deviceConnection.peripheralName.hashCode()
    }
}
