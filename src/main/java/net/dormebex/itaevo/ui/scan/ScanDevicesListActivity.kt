/*
 * Lists Bluetooth devices found by the view model's scan, and opens a connection popup when one is
 * tapped. Each scan update switches between the empty-state layout and the list, then hands the
 * list to the adapter. A separate status observer watches Bluetooth, location and permissions.
 * When one of these fails, it shows a card that explains the cause, and tapping the card asks for
 * permissions or opens the matching system screen. After a permission request, scanning restarts
 * only if no permissions are still missing.
 */
package net.dormebex.itaevo.ui.scan

import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.tallevio.permissions.BleAndLocationHelper.Cause
import net.dormebex.ble.BluetoothDeviceWithManufacturerData
import net.dormebex.itaevo.R
import net.dormebex.itaevo.ui.device_connection.BleConnectionLoadingPopupActivity
import timber.log.Timber

class ScanDevicesListActivity : AppCompatActivity(), ScanDevicesListAdapter.OnClickListener {

    private val viewModel: ScanDevicesListViewModel by viewModels()
    private lateinit var devicesAdapter: ScanDevicesListAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scan_devices_list)

        // LiveData delivers values only once the activity is started. So the lateinit
        // devicesAdapter, assigned below, is set before any observer uses it.
        loadData()

        findViewById<RecyclerView>(R.id.rv_ble_devices).layoutManager = LinearLayoutManager(this)
        findViewById<RecyclerView>(R.id.rv_ble_devices).adapter = ScanDevicesListAdapter(this).also {
            devicesAdapter = it
        }
    }

    private fun loadData() {
        viewModel.bleScannerLivedata.observe(this) {
            it.forEach { data ->
                Timber.d("Device: $data")
            }
            if (it.isEmpty()) {
                findViewById<LinearLayout>(R.id.ll_empty_list).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rv_ble_devices).visibility = View.GONE
            } else {
                findViewById<LinearLayout>(R.id.ll_empty_list).visibility = View.GONE
                findViewById<RecyclerView>(R.id.rv_ble_devices).visibility = View.VISIBLE
            }
            devicesAdapter.submitList(it)
        }
        // Scanning starts right after the observer is attached, whatever the permission state.
        // onRequestPermissionsResult calls startScanning again once no permissions are missing.
        viewModel.bleScannerLivedata.startScanning()

        viewModel.bleAndLocationLiveData.observe(this) { bleAndLoc ->
            Timber.d("Ble and location status: bleAndLocationOk = ${bleAndLoc.bleAndLocationOk}, koCause = ${bleAndLoc.koCause}")
            // Only these three causes hide the list and show the empty layout. A healthy status,
            // or any other cause, takes the else branch, which only hides the card.
            if (!bleAndLoc.bleAndLocationOk && (bleAndLoc.koCause == Cause.PERMISSION || bleAndLoc.koCause == Cause.BLE_OFF || bleAndLoc.koCause == Cause.LOCATION_OFF)) {
                findViewById<LinearLayout>(R.id.ll_empty_list).visibility = View.VISIBLE
                findViewById<RecyclerView>(R.id.rv_ble_devices).visibility = View.GONE

                when (bleAndLoc.koCause) {
                    // For a permission problem, the request is made straight away on every such
                    // status update, without waiting for a tap on the card. The card title is not
                    // changed in this case.
                    Cause.PERMISSION -> {
                        Timber.d("Missing permissions are ${viewModel.missingPermissions.joinToString(", ")}")
                        requestPermissions(
                            viewModel.missingPermissions.toTypedArray(),
                            REQUEST_PERMISSIONS_REQUEST_CODE,
                        )
                    }

                    Cause.BLE_OFF ->
                        findViewById<TextView>(R.id.text_title_missingpermission).text = getString(R.string.error_bluetooth_poweredoff)

                    Cause.LOCATION_OFF ->
                        findViewById<TextView>(R.id.text_title_missingpermission).text = getString(R.string.error_location_poweredoff)

                    else -> {}
                }
                // Here koCause is one of the three causes, so the card is shown. The click
                // listener captures the cause from this update.
                if (bleAndLoc.koCause != null) {
                    findViewById<MaterialCardView>(R.id.card_missingpermission).visibility = View.VISIBLE
                    findViewById<MaterialCardView>(R.id.card_missingpermission).setOnClickListener {
                        takeActionOnBtAndLocationProblems(bleAndLoc.koCause)
                    }
                }
            } else {
                findViewById<MaterialCardView>(R.id.card_missingpermission).visibility = View.GONE
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Success is judged by reading viewModel.missingPermissions again, not by grantResults. An
        // unrelated request code also goes to the else branch and shows the missing-permissions
        // message.
        if (requestCode == REQUEST_PERMISSIONS_REQUEST_CODE && viewModel.missingPermissions.isEmpty()) {
            viewModel.bleScannerLivedata.startScanning()
            findViewById<MaterialCardView>(R.id.card_missingpermission).visibility = View.GONE
        } else {
            findViewById<LinearLayout>(R.id.ll_empty_list).visibility = View.VISIBLE
            findViewById<MaterialCardView>(R.id.card_missingpermission).visibility = View.VISIBLE
            findViewById<TextView>(R.id.text_title_missingpermission).text = getString(R.string.scan_missing_permissions_msg)
            // Cannot load any data at the moment
        }
    }

    override fun onDeviceClicked(data: BluetoothDeviceWithManufacturerData) {
        startActivity(BleConnectionLoadingPopupActivity.getIntent(this, data))
    }

    /**
     * PERMISSION asks again, BLE_OFF opens the system dialog that turns Bluetooth on, and
     * LOCATION_OFF opens location settings. Other causes do nothing.
     */
    private fun takeActionOnBtAndLocationProblems(cause: Cause) {
        when (cause) {
            Cause.PERMISSION -> {
                requestPermissions(
                    viewModel.missingPermissions.toTypedArray(),
                    REQUEST_PERMISSIONS_REQUEST_CODE,
                )
            }

            Cause.BLE_OFF -> startActivity(Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))

            Cause.LOCATION_OFF -> startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))

            else -> {}
        }
    }

    companion object {
        /**
         * Links the permission request made here to its result in onRequestPermissionsResult.
         */
        private const val REQUEST_PERMISSIONS_REQUEST_CODE = 34
    }
}
