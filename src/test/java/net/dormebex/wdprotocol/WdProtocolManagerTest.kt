/*
 * Tests the WdProtocolManager command queue over a live connection to `machine`. connectedManager
 * installs the machine and the phone, registers the listener, and waits until the connection is up
 * before any command is queued. Events records the responses and expiries. An empty `commandQueue`
 * shows that every command was either answered, expired, or sent with no answer expected.
 */
package net.dormebex.wdprotocol

import android.bluetooth.BluetoothManager
import android.content.Context
import net.dormebex.itaevo.AppTestBase
import net.dormebex.stubs.Phone
import net.dormebex.wdprotocol.models.Message
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdApplication.Opc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WdProtocolManagerTest : AppTestBase() {

    /**
     * Only messages and expiries are recorded. The other callbacks are not needed here.
     */
    private class Events : WdProtocolManager.Listener {
        val messages = mutableListOf<Message>()
        val expired = mutableListOf<Pair<Byte, Byte>>()
        override fun onConnected(deviceConnection: DeviceConnection) {}
        override fun onConnectionTimeout(deviceConnection: DeviceConnection) {}
        override fun onDisconnected(deviceConnection: DeviceConnection, wasConnected: Boolean) {}
        override fun onInvalidMessageFound(deviceConnection: DeviceConnection, message: Message) {}
        override fun onMessageAvailable(deviceConnection: DeviceConnection, message: Message) { messages += message }
        override fun onCommandExpired(deviceConnection: DeviceConnection, srv: Byte, opc: Byte) { expired += srv to opc }
    }

    private val events = Events()

    private fun connectedManager(): WdProtocolManager {
        machine.install()
        Phone.install()
        val bluetoothManager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val manager = WdProtocolManager(application, bluetoothManager, DeviceConnection(DeviceConnection.Purpose.FIRST_CONNECT, machine.name, machine.address))
        manager.addListener(events)
        manager.requestConnect()
        assertTrue(Phone.runUntil { manager.isConnected() })
        return manager
    }

    /**
     * Queues the opcode with an empty payload and the opcode's own timeout.
     */
    private fun WdProtocolManager.enqueue(opc: Opc) = enqueueCommand(2, opc.srv, opc.opc, ByteArray(0), opc.timeout)

    @Test
    fun aMatchingResponseTakesTheHeadOffAndReachesTheListeners() {
        val manager = connectedManager()
        manager.enqueue(Opc.REQ_APPDATA)
        manager.enqueue(Opc.REQ_CONF_DATA)

        assertTrue(Phone.runUntil { manager.commandQueue.isEmpty() })
        // The responses arrive in queue order, one for each request.
        assertEquals(listOf(Opc.RES_APPDATA.opc, Opc.RES_CONF_DATA.opc), events.messages.map { it.opc })
        assertTrue(events.expired.isEmpty())
    }

    @Test
    fun aCommandWithNoAnswerExpiresAfterItsTimeoutCountedFromItsSend() {
        // With the application stopped, the machine does not answer these requests, so both of
        // them expire.
        machine.applicationRunning = false
        val manager = connectedManager()
        val start = System.currentTimeMillis()
        manager.enqueue(Opc.REQ_APPDATA)
        manager.enqueue(Opc.REQ_CONF_DATA)

        assertTrue(Phone.runUntil { events.expired.isNotEmpty() })
        val firstExpired = System.currentTimeMillis()
        // Not before its timeout has run, counted from when it was queued.
        assertTrue(firstExpired - start >= Opc.REQ_APPDATA.timeout)
        // the second waited behind the first, then gets its whole timeout once sent
        assertTrue(Phone.runUntil { events.expired.size == 2 })
        assertTrue(System.currentTimeMillis() - firstExpired >= Opc.REQ_CONF_DATA.timeout)
        // Expiries keep the queue order.
        assertEquals(listOf(Opc.REQ_APPDATA, Opc.REQ_CONF_DATA).map { it.srv to it.opc }, events.expired)
        assertTrue(manager.commandQueue.isEmpty())
    }

    @Test
    fun aCommandThatExpectsNoAnswerLeavesTheQueueOnceSent() {
        val manager = connectedManager()
        manager.enqueue(Opc.REQ_OPC_TGL_WELD_LOCK)

        // The queue empties without any response, and the machine's weldingLock flips, which shows
        // the command was sent. Nothing expires.
        assertTrue(Phone.runUntil { manager.commandQueue.isEmpty() })
        assertTrue(Phone.runUntil { machine.weldingLock })
        assertTrue(events.expired.isEmpty())
    }
}
