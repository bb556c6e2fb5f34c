/*
 * Checks the device details screen reached through the normal scan-and-connect path. It covers the
 * start tab and bottom-bar navigation, the fault badge, and the Bluetooth icon following the link.
 * It also covers the tab that opens when the machine is not running its application, and the
 * disconnect confirmation for back and for the dashboard button. Popups started for a result are
 * launched by hand, and their result is handed back with receiveResult, because Robolectric does
 * not deliver results between activities on its own.
 */
package net.dormebex.itaevo

import android.view.View
import android.widget.Button
import androidx.navigation.fragment.NavHostFragment
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.dormebex.itaevo.ui.device_connection.BleDisconnectPopupActivity
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity
import net.dormebex.itaevo.ui.device_details.faults.DeviceFaultsFragment
import net.dormebex.itaevo.ui.device_details.maintenance.DeviceMaintenanceFragment
import net.dormebex.itaevo.ui.device_details.settings.DeviceSettingsFragment
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesFragment
import net.dormebex.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class DeviceDetailsTest : AppTestBase() {

    /**
     * The shown tab is the NavHostFragment's primary navigation fragment, which the navigation
     * component sets to the current destination.
     */
    private fun DeviceDetailsActivity.shownTab() =
        (supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment).childFragmentManager.primaryNavigationFragment

    @Test
    fun theTabsOpenTheIconFollowsTheConnectionAndTheBadgeShowsTheFaults() {
        val details = openDetails()
        Phone.keepRunning(300)
        assertTrue(details.shownTab() is DeviceSettingsFragment)
        val tabs = mapOf(
            R.id.deviceFaultsFragment to DeviceFaultsFragment::class.java,
            R.id.deviceMaintenanceFragment to DeviceMaintenanceFragment::class.java,
            R.id.deviceUpdatesFragment to DeviceUpdatesFragment::class.java,
            R.id.deviceSettingsFragment to DeviceSettingsFragment::class.java,
        )
        // Each tab is selected through the bottom bar and given 100 ms. The map ends on settings,
        // so the screen returns to its start tab.
        for ((id, fragment) in tabs) {
            details.view<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = id
            Phone.keepRunning(100)
            assertEquals(fragment, details.shownTab()!!.javaClass)
        }

        assertEquals(View.VISIBLE, details.view<View>(R.id.ll_warning_qty).visibility)
        // The badge must show the sum of the machine's fault counters as a plain number.
        assertEquals("${machine.faults.sum()}", details.text(R.id.tv_warning_qty))

        assertEquals(View.VISIBLE, details.view<View>(R.id.img_bluetooth_status).visibility)
        // After goAway the icon must hide. After comeBack it must show again, with the machine
        // connected.
        machine.goAway()
        assertTrue(Phone.runUntil { details.view<View>(R.id.img_bluetooth_status).visibility == View.GONE })
        machine.comeBack()
        assertTrue(Phone.runUntil { details.view<View>(R.id.img_bluetooth_status).visibility == View.VISIBLE })
        assertTrue(machine.isConnected)
    }

    @Test
    fun theUpdatesTabOpensFirstWithoutConfOrAppData() {
        // With applicationRunning false there is no conf or app data, and the details must open on
        // the updates tab.
        machine.applicationRunning = false
        val details = openDetails()
        Phone.keepRunning(100)
        assertTrue(details.shownTab() is DeviceUpdatesFragment)
    }

    @Test
    fun backOrTheDashboardButtonAskBeforeDisconnecting() {
        val details = openDetails()

        details.view<Button>(R.id.btn_dashboard).performClick()
        val cancelled = shadowOf(details).nextStartedActivityForResult
        val cancelPopup = launch<BleDisconnectPopupActivity>(cancelled.intent)
        cancelPopup.view<Button>(R.id.btn_cancel).performClick()
        // The cancel result is handed back to details, which must stay open with the link still
        // up.
        shadowOf(details).receiveResult(cancelled.intent, shadowOf(cancelPopup).resultCode, shadowOf(cancelPopup).resultIntent)
        Phone.keepRunning(100)
        assertFalse(details.isFinishing)
        assertTrue(machine.isConnected)

        @Suppress("DEPRECATION")
        details.onBackPressed()
        val confirmed = shadowOf(details).nextStartedActivityForResult
        val popup = launch<BleDisconnectPopupActivity>(confirmed.intent)
        // The disconnect button closes the popup. Once its result reaches details, details must
        // finish and the machine must be disconnected.
        popup.view<Button>(R.id.btn_disconnect).performClick()
        assertTrue(popup.isFinishing)
        shadowOf(details).receiveResult(confirmed.intent, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
        Phone.keepRunning(100)
        assertTrue(details.isFinishing)
        assertFalse(machine.isConnected)
    }
}
