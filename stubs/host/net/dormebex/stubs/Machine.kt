// Stand-in for the welding machine, a device that is not rebuilt here: it runs inside Robolectric
// through its Bluetooth shadows. It advertises, accepts the GATT connection, and answers the app's
// and the bootloader's requests for both nodes (1 the panel, 2 the drive) from a small state of its
// own, framed with the project's own wd protocol classes.
package net.dormebex.stubs

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.tallevio.kotlin.utils.math.toULong
import net.dormebex.ble.Ble
import net.dormebex.wdprotocol.Protocol
import net.dormebex.wdprotocol.models.Message
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.nio.ByteBuffer
import java.nio.ByteOrder
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdApplication.Opc as AppOpc
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdBootloader.Opc as BootOpc

class Machine(val address: String, val name: String) {

    /** One board: its bootloader's hardware id and the 64-byte metadata of its installed application. */
    class Node(nodeId: Int, val hardwareId: Int, build: Int, description: String) {
        var bootloaderHardwareId = hardwareId
        var applicationMetadata = applicationMetadata(nodeId, build, hardwareId, description)
        val installedBuild: Int get() = applicationMetadata.copyOfRange(2, 6).toULong().toInt()

        // the upload in progress
        var pendingMetadata: ByteArray? = null
        var image = ByteArray(0)
        var received = 0
    }

    // What the machine reports and the commands change
    var systemId = "A7X2"
    var cycles = 120_345L
    val faults = intArrayOf(3, 1, 0, 2, 5) // hall, short circuits, servo, welding, temperature
    var battery = 12
    var mode = 0 // 0 automatic, 1 semiautomatic, 2 manual
    var softMode = false
    var tractionLevel = 2
    var weldingLevel = 4
    var tractionLimit = 5
    var weldingLimit = 7
    var tractionLock = false
    var weldingLock = false
    var systemLock = false
    val tractionLevels = 8
    val weldingLevels = 10
    val maintenanceParts = listOf("Wire feeder", "Torch", "Rollers")
    val maintenanceFlags = booleanArrayOf(false, true, false)

    val panel = Node(1, 0x11, 200, "Panel")
    val drive = Node(2, 0x21, 100, "Drive")

    /** When false, the connection is never answered. */
    var answersConnection = true
    /** When false, only the bootloaders answer, as after a failed update. */
    var applicationRunning = true

    /** Every complete message the app sent, in order. */
    val received = mutableListOf<Message>()
    var connections = 0
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var session: Session? = null

    private val context: Context get() = RuntimeEnvironment.getApplication()

    /** Starts advertising (before the app's scan) and accepting connections. */
    fun install() {
        val adapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setName(name)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        shadowOf(device).setGattConnectionInterceptor { gatt -> if (answersConnection) accept(gatt) }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(device, ScanRecord.parseFromBytes(advertisement()), -55, 0L))
    }

    /** The machine goes out of reach: the link drops and no connection is answered until it is back. */
    fun goAway() {
        answersConnection = false
        session?.gatt?.let { shadowOf(it).notifyDisconnection(address) }
    }

    /** Back in reach: a connection that the app is still waiting for completes. */
    fun comeBack() {
        answersConnection = true
        session?.gatt?.let { handler.post { shadowOf(it).notifyConnection(address) } }
    }

    /** Whether the app holds an open connection to the machine. */
    val isConnected: Boolean get() = session?.let { it.linkUp && !shadowOf(it.gatt).isClosed } ?: false

    private fun advertisement(): ByteArray {
        // Flags, then the manufacturer data under 0x0131: two leading bytes, the name, one trailing byte
        val data = byteArrayOf(0x01, 0x00) + name.toByteArray() + byteArrayOf(0x00)
        return byteArrayOf(0x02, 0x01, 0x06, (data.size + 3).toByte(), 0xFF.toByte(), 0x31, 0x01) + data
    }

    private fun accept(gatt: BluetoothGatt) {
        val characteristic = BluetoothGattCharacteristic(
            Ble.RemoteDevice.Characteristics.CRT_UNACK_DATA_UUID,
            BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or BluetoothGattCharacteristic.PROPERTY_NOTIFY,
            BluetoothGattCharacteristic.PERMISSION_WRITE
        )
        characteristic.addDescriptor(
            BluetoothGattDescriptor(Ble.Const.CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE)
        )
        val service = BluetoothGattService(Ble.RemoteDevice.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        service.addCharacteristic(characteristic)
        val shadow = shadowOf(gatt)
        shadow.addDiscoverableService(service)
        shadow.allowCharacteristicNotification(characteristic)
        val newSession = Session(gatt, characteristic, shadow.gattCallback)
        shadow.gattCallback = newSession
        session = newSession
        connections++
        handler.post { shadow.notifyConnection(address) }
    }

    /** One GATT connection: it sees the app's writes and notifies the answers on the same characteristic. */
    private inner class Session(
        val gatt: BluetoothGatt,
        val characteristic: BluetoothGattCharacteristic,
        val app: BluetoothGattCallback
    ) : BluetoothGattCallback(), Protocol.Listener {
        private val protocol = Protocol().also { it.addListener(this) }

        var linkUp = false

        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            // Out of reach, a connect attempt is left waiting
            if (newState == BluetoothProfile.STATE_CONNECTED && !answersConnection) return
            linkUp = newState == BluetoothProfile.STATE_CONNECTED
            app.onConnectionStateChange(g, status, newState)
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) = app.onServicesDiscovered(g, status)
        override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, status: Int) = app.onDescriptorWrite(g, d, status)

        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            val chunk = c.value.copyOf()
            // The app writes from a background thread; the machine works on the main looper
            handler.post { if (session === this) protocol.addRawChunkPayload(chunk) }
            app.onCharacteristicWrite(g, c, status)
        }

        override fun onMessageAvailable(message: Message) {
            received += message
            answer(message)?.let { (opc, payload) ->
                val reply = Protocol.encode(payload, 0, message.srv, opc)
                for (packet in reply.packets) for (chunk in packet.chunks) {
                    characteristic.value = chunk.rawData
                    app.onCharacteristicChanged(gatt, characteristic, chunk.rawData)
                }
            }
        }

        override fun onInvalidMessageFound(message: Message) {}
    }

    private fun node(message: Message): Node = if (message.packets.first().dst.toInt() == 1) panel else drive

    /** The opcode and payload that answer the message, null when nothing is answered. */
    private fun answer(message: Message): Pair<Byte, ByteArray>? {
        val payload = message.payload
        val node = node(message)
        if (message.srv == Message.Srv.SrvIdBootloader.srv) {
            val answer = when (message.opc) {
                BootOpc.REQ_PING.opc -> BootOpc.RES_PING to byteArrayOf(node.bootloaderHardwareId.toByte())
                BootOpc.REQ_HARDWARE_ID.opc -> BootOpc.RES_HARDWARE_ID to byteArrayOf(node.bootloaderHardwareId.toByte())
                BootOpc.REQ_SERIAL.opc -> BootOpc.RES_SERIAL to byteArrayOf(0x53, 0x4E, 0x30, 0x30, 0x34, 0x32, node.hardwareId.toByte(), 0x01)
                BootOpc.REQ_METADATA.opc -> BootOpc.RES_METADATA to byteArrayOf(node.bootloaderHardwareId.toByte()) + node.applicationMetadata
                BootOpc.REQ_UPLOAD_START.opc -> {
                    node.pendingMetadata = payload.copyOfRange(1, 65)
                    node.image = ByteArray(payload.copyOfRange(65, 69).toULong().toInt())
                    node.received = 0
                    BootOpc.RES_UPLOAD_START to byteArrayOf(0)
                }
                BootOpc.REQ_UPLOAD_SETUP.opc -> BootOpc.REQ_UPLOAD_GET_DATA to uploadGetData(node)
                BootOpc.RES_UPLOAD_GET_DATA.opc -> {
                    val data = payload.copyOfRange(1, payload.size)
                    data.copyInto(node.image, node.received)
                    node.received += data.size
                    if (node.received >= node.image.size) {
                        // The new application runs from now on
                        node.pendingMetadata?.let { node.applicationMetadata = it }
                        node.pendingMetadata = null
                    }
                    BootOpc.REQ_UPLOAD_GET_DATA to uploadGetData(node)
                }
                else -> null
            }
            return answer?.let { it.first.opc to it.second }
        }
        if (!applicationRunning) return null
        val answer = when (message.opc) {
            AppOpc.REQ_APPDATA.opc -> AppOpc.RES_APPDATA to appData()
            AppOpc.REQ_CONF_DATA.opc -> AppOpc.RES_CONF_DATA to confData()
            AppOpc.REQ_METADATA_DRIVE.opc -> AppOpc.RES_METADATA_DRIVE to drive.applicationMetadata
            AppOpc.REQ_METADATA_PANEL.opc -> AppOpc.RES_METADATA_PANEL to panel.applicationMetadata
            else -> {
                command(message.opc, payload)
                null
            }
        }
        return answer?.let { it.first.opc to it.second }
    }

    /** The commands that are sent without an answer change the state. */
    private fun command(opc: Byte, payload: ByteArray) {
        when (opc) {
            AppOpc.REQ_INC_TRAC_LEVEL.opc -> tractionLevel = minOf(tractionLevel + 1, tractionLevels - 1)
            AppOpc.REQ_DEC_TRAC_LEVEL.opc -> tractionLevel = maxOf(tractionLevel - 1, 0)
            AppOpc.REQ_OPC_INC_WELD_LVL.opc -> weldingLevel = minOf(weldingLevel + 1, weldingLevels - 1)
            AppOpc.REQ_OPC_DEC_WELD_LVL.opc -> weldingLevel = maxOf(weldingLevel - 1, 0)
            AppOpc.REQ_OPC_TGL_TRAC_LOCK.opc -> tractionLock = !tractionLock
            AppOpc.REQ_OPC_TGL_WELD_LOCK.opc -> weldingLock = !weldingLock
            AppOpc.REQ_OPC_TGL_SYS_LOCK.opc -> systemLock = !systemLock
            AppOpc.REQ_OPC_TGL_SOFT_MODE.opc -> softMode = !softMode
            AppOpc.REQ_OPC_SET_TRAC_LIMIT.opc -> tractionLimit = payload[0].toInt()
            AppOpc.REQ_OPC_SET_WELD_LIMIT.opc -> weldingLimit = payload[0].toInt()
            AppOpc.REQ_OPC_SET_SYS_MODE.opc -> mode = payload[0].toInt()
            AppOpc.REQ_OPC_RESET_CYCLE_CNT.opc -> maintenanceFlags[payload[0].toInt()] = false
        }
    }

    private fun appData(): ByteArray {
        val buffer = ByteBuffer.allocate(23).order(ByteOrder.LITTLE_ENDIAN)
        buffer.put(systemId.toByteArray(), 0, 4)
        buffer.putInt(cycles.toInt())
        faults.forEach { buffer.putShort(it.toShort()) }
        buffer.put((battery or (mode shl 4)).toByte())
        buffer.put((tractionLevel or (weldingLevel shl 4)).toByte())
        buffer.put((tractionLimit or (weldingLimit shl 4)).toByte())
        buffer.put(listOf(systemLock, softMode, tractionLock, weldingLock).bits())
        buffer.put(maintenanceFlags.toList().bits())
        return buffer.array()
    }

    private fun confData(): ByteArray {
        val buffer = ByteArray(131)
        buffer[0] = tractionLevels.toByte()
        buffer[1] = weldingLevels.toByte()
        buffer[2] = maintenanceParts.size.toByte()
        maintenanceParts.forEachIndexed { index, part -> part.toByteArray().copyInto(buffer, 3 + 16 * index) }
        return buffer
    }

    private fun uploadGetData(node: Node): ByteArray {
        val done = node.image.isNotEmpty() && node.received >= node.image.size
        val progress = if (node.image.isEmpty()) 0 else node.received * 255 / node.image.size
        return ByteBuffer.allocate(11).order(ByteOrder.LITTLE_ENDIAN)
            .put(node.bootloaderHardwareId.toByte()).put(progress.toByte()).put(if (done) 1 else 0)
            .putInt(node.received).putInt(UPLOAD_CHUNK).array()
    }

    companion object {
        /** The most image bytes the bootloader asks for at once. */
        const val UPLOAD_CHUNK = 128

        private fun List<Boolean>.bits(): Byte = foldIndexed(0) { index, bits, on -> if (on) bits or (1 shl index) else bits }.toByte()

        /**
         * The application-metadata block: node id at 0, build at 2..5, version at 6, hardware id at
         * 7, the description at 8 and again at 28 (where the two readers of the block look for it).
         */
        fun applicationMetadata(nodeId: Int, build: Int, hardwareId: Int, description: String): ByteArray {
            val block = ByteBuffer.allocate(64).order(ByteOrder.LITTLE_ENDIAN)
            block.put(0, nodeId.toByte()).putInt(2, build).put(6, 1.toByte()).put(7, hardwareId.toByte())
            description.toByteArray().copyInto(block.array(), 8)
            description.toByteArray().copyInto(block.array(), 28)
            return block.array()
        }
    }
}
