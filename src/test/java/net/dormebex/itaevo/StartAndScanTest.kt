/*
 * Covers start-up and the scan screen. Each test installs the machines it needs before
 * Phone.install, then starts the launcher and checks the list. In the empty case no machine is
 * installed, and 300 ms pass so the scan can finish with nothing found.
 */
package net.dormebex.itaevo

import android.view.View
import android.widget.TextView
import net.dormebex.itaevo.ui.scan.ScanDevicesListActivity
import net.dormebex.stubs.Machine
import net.dormebex.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class StartAndScanTest : AppTestBase() {

    @Test
    fun theStartCreatesTheApplicationAndOpensTheLauncher() {
        // No machine is installed, so only the application class and the launcher activity are
        // checked.
        Phone.install()
        val activity = startLauncher()
        assertTrue(application is ItaEvoApplication)
        assertTrue(activity is ScanDevicesListActivity)
    }

    @Test
    fun everyAdvertisingMachineIsListed() {
        machine.install()
        // A second machine with its own address and name, so the list must hold two distinct rows.
        Machine("AA:BB:CC:00:00:02", "ITA-EVO 0002").install()
        Phone.install()
        val activity = startLauncher()

        assertTrue(Phone.runUntil { rows(activity.view(R.id.rv_ble_devices)).size == 2 })
        val names = rows(activity.view(R.id.rv_ble_devices)).map { it.findViewById<TextView>(R.id.tv_system_id).text.toString() }
        // Compared as sets, since the order in which the rows appear is not fixed.
        assertEquals(setOf("ITA-EVO 0001", "ITA-EVO 0002"), names.toSet())
        assertEquals(View.GONE, activity.view<View>(R.id.ll_empty_list).visibility)
    }

    @Test
    fun theEmptyListShowsWhenNoMachineAdvertises() {
        Phone.install()
        val activity = startLauncher()
        Phone.keepRunning(300)

        assertEquals(View.VISIBLE, activity.view<View>(R.id.ll_empty_list).visibility)
        // The empty view shows and the missing-permission card stays hidden, so an empty list is
        // not reported as a permission problem.
        assertEquals(View.GONE, activity.view<View>(R.id.card_missingpermission).visibility)
    }
}
