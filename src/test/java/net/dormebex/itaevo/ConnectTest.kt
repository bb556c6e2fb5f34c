/*
 * Drives the connection flow from a tap on a scanned machine. It checks the requests sent after
 * connecting, the hand-off to the details screen, and how the popup copes with recreation, cancel
 * and a machine that never answers. One test uses BleConnectionManager directly, to check that a
 * connection that cannot be made does not stop a later one.
 */
package net.dormebex.itaevo

import android.bluetooth.BluetoothManager
import android.content.Context
import android.os.Looper
import android.widget.Button
import net.dormebex.BleCommunicationManager
import net.dormebex.BleConnectionManager
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity
import net.dormebex.stubs.Phone
import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdApplication.Opc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import java.time.Duration

class ConnectTest : AppTestBase() {

    @Test
    fun tappingAMachineConnectsAsksConfAndAppDataAndOpensTheDetails() {
        val popup = tapMachine()
        assertTrue(Phone.runUntil { shadowOf(popup).peekNextStartedActivity() != null })

        assertTrue(machine.isConnected)
        // The first two messages the machine receives must be REQ_CONF_DATA and then REQ_APPDATA,
        // in that order.
        assertEquals(listOf(Opc.REQ_CONF_DATA.opc, Opc.REQ_APPDATA.opc), machine.received.take(2).map { it.opc })
        val details = next<DeviceDetailsActivity>(popup)
        assertTrue(popup.isFinishing)
        assertEquals(machine.systemId, details.viewModel.appDataLiveData.value!!.systemId)
        assertEquals(machine.maintenanceParts.size, details.viewModel.confDataLiveData.value!!.maintenanceParts)
    }

    @Test
    fun turningThePhoneWhileConnectingKeepsTheOneConnection() {
        val popup = tapMachine()
        assertTrue(Phone.runUntil { machine.isConnected })
        // recreate() rebuilds the popup while the link is up. After both requests and 500 ms more,
        // the machine must have counted a single connection that is still open.
        popup.recreate()

        assertTrue(Phone.runUntil { machine.received.size >= 2 })
        Phone.keepRunning(500)
        assertEquals(1, machine.connections)
        assertTrue(machine.isConnected)
    }

    @Test
    fun aDeviceWithNoAddressDoesNotStopTheTriesForTheNextOne() {
        machine.install()
        Phone.install()
        val bluetoothManager = application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager
        val connections = BleConnectionManager(application, BleCommunicationManager.getInstance(), bluetoothManager)
        connections.start()
        // A DeviceConnection with no address is tried first and given 200 ms. The real machine
        // must then connect within 5 s.
        connections.connectOneTimeDevice(DeviceConnection(DeviceConnection.Purpose.FIRST_CONNECT, "no address"))
        Phone.keepRunning(200)

        val deviceConnection = DeviceConnection(DeviceConnection.Purpose.FIRST_CONNECT, machine.name, machine.address)
        connections.connectOneTimeDevice(deviceConnection)
        assertTrue(Phone.runUntil(5_000) { connections.isConnected(deviceConnection) })
    }

    @Test
    fun cancelBeforeTheMachineAnswersClosesThePopupAndNeverConnects() {
        val popup = tapMachine()
        // No time has run since the popup opened, so the machine has not been connected yet.
        assertFalse(machine.isConnected)

        popup.view<Button>(R.id.btn_cancel).performClick()
        Phone.keepRunning(1_500)
        assertTrue(popup.isFinishing)
        assertFalse(machine.isConnected)
        // Another 3 s checks that no connection attempt arrives after the cancel.
        Phone.keepRunning(3_000)
        assertFalse(machine.isConnected)
    }

    @Test
    fun aMachineThatNeverAnswersEndsInTheTimeout() {
        machine.answersConnection = false
        val popup = tapMachine()
        Phone.keepRunning(500)
        assertFalse(popup.isFinishing)

        // 31 s of main looper time must be enough for the popup's timeout. The popup then closes
        // without starting the details.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31))
        Phone.keepRunning(200)
        assertTrue(popup.isFinishing)
        assertEquals(null, shadowOf(popup).peekNextStartedActivity())
    }
}
