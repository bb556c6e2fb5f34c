/*
 * Checks the scan screen's card for each cause that blocks scanning: a missing permission,
 * Bluetooth off, and location off. Each test leaves exactly one cause in place, starts the
 * launcher and runs 100 ms. It then checks the card's text and that a tap starts the matching
 * request.
 */
package net.dormebex.itaevo

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Context
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import net.dormebex.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BluetoothAndLocationProblemsTest : AppTestBase() {

    private fun cardText(activity: android.app.Activity) = activity.text(R.id.text_title_missingpermission)

    @Test
    fun aMissingPermissionShowsTheCardAndATapAsksForIt() {
        // Permissions are not granted, so the check stops at PERMISSION. The BLUETOOTH_SCAN
        // assertion below holds only where the SDK S permission list applies.
        machine.install()
        Phone.switchBluetoothOn()
        Phone.switchLocationOn()
        val activity = startLauncher()
        Phone.keepRunning(100)

        assertEquals(View.VISIBLE, activity.view<View>(R.id.card_missingpermission).visibility)
        assertEquals(application.getString(R.string.scan_missing_permissions_msg), cardText(activity))
        activity.view<View>(R.id.card_missingpermission).performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.contains(Manifest.permission.BLUETOOTH_SCAN))

        Phone.grantPermissions()
        // The all-zero results array means PERMISSION_GRANTED for each permission. The card must
        // then hide, and the scan, now allowed, must list the one machine.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        assertEquals(View.GONE, activity.view<View>(R.id.card_missingpermission).visibility)
        assertTrue(Phone.runUntil { rows(activity.view<RecyclerView>(R.id.rv_ble_devices)).size == 1 })
    }

    @Test
    fun bluetoothOffShowsItsTextAndATapAsksToSwitchItOn() {
        Phone.grantPermissions()
        Phone.switchLocationOn()
        // The adapter is turned off through its shadow, after Phone has granted permissions and
        // switched location on, so Bluetooth is the only cause left.
        shadowOf((application.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter).setEnabled(false)
        val activity = startLauncher()
        Phone.keepRunning(100)

        assertEquals(View.VISIBLE, activity.view<View>(R.id.card_missingpermission).visibility)
        assertEquals(application.getString(R.string.error_bluetooth_poweredoff), cardText(activity))
        activity.view<View>(R.id.card_missingpermission).performClick()
        // The tap must start the system request to enable Bluetooth rather than change the adapter
        // itself.
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)
    }

    @Test
    fun locationOffShowsItsTextAndATapOpensTheLocationSettings() {
        Phone.grantPermissions()
        Phone.switchBluetoothOn()
        // Location is turned off last, so the check passes permissions and Bluetooth and stops at
        // LOCATION_OFF.
        shadowOf(application.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setLocationEnabled(false)
        val activity = startLauncher()
        Phone.keepRunning(100)

        assertEquals(View.VISIBLE, activity.view<View>(R.id.card_missingpermission).visibility)
        assertEquals(application.getString(R.string.error_location_poweredoff), cardText(activity))
        activity.view<View>(R.id.card_missingpermission).performClick()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
