/*
 * Shows a popup that cannot be dismissed with Back while a BLE device connects. It reads the
 * device from its launch intent, asks BleConnectionViewModel to connect, and follows the status
 * LiveData. On Connected it opens DeviceDetailsActivity with the connection and whatever data was
 * read, then closes. On failure or cancel it only closes.
 */
package net.dormebex.itaevo.ui.device_connection

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton

import net.dormebex.ble.BluetoothDeviceWithManufacturerData
import net.dormebex.itaevo.R
import net.dormebex.itaevo.ui.BaseActivity
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity

import timber.log.Timber

class BleConnectionLoadingPopupActivity : BaseActivity() {
    private val viewModel: BleConnectionViewModel by viewModels()
    private lateinit var bleDevice: BluetoothDeviceWithManufacturerData

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ble_connection_loading_popup)
        parseArguments()

        // The observer is registered before connectDevice so that Connecting and later statuses
        // reach it. A popup recreated on rotation is handed the last posted status again when it
        // starts observing.
        viewModel.connectionStatusLiveData.observe(this) { status ->
            when (status) {
                is BleConnectionViewModel.Status.Connected -> {
                    startActivity(
                        DeviceDetailsActivity.getIntent(
                            this,
                            DeviceDetailsActivity.Arguments(
                                status.deviceConnection,
                                status.appData,
                                status.confData
                            )
                        )
                    )
                    finish()
                }
                BleConnectionViewModel.Status.Connecting -> {
                    Timber.d("[BleConnectionLoadingPopupActivity]Connecting device")
                }
                BleConnectionViewModel.Status.ConnectionFailed -> {
                    Timber.d("[BleConnectionLoadingPopupActivity]Connection or message commands failed")
                    finish()
                }
            }
        }
        // Calling this again after a recreation does nothing, because the view model already holds
        // a connection.
        viewModel.connectDevice(bleDevice)
        findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener {
            // Disconnecting goes through the shared manager by device, so a connection still in
            // progress is dropped before the popup closes.
            viewModel.disconnectDevice(bleDevice)
            finish()
        }
    }

    /**
     * Without the extra the activity cannot work, so it fails at once in onCreate instead of
     * later.
     */
    private fun parseArguments() {
        if (!intent.hasExtra(KEY_BLE_DEVICE)) {
            throw RuntimeException("You should provide arguments!")
        }
        // hasExtra only proves the key exists, so an extra stored as null still throws here
        // through the !! operator.
        this.bleDevice = intent.getParcelableExtra<BluetoothDeviceWithManufacturerData>(KEY_BLE_DEVICE)!!
    }

    /**
     * Back is ignored, so the popup closes only on success, on failure or through the cancel
     * button.
     */
    override fun onBackPressed() {
        //do nothing
    }

    companion object {
        private const val KEY_BLE_DEVICE = "KEY_BLE_DEVICE"

        fun getIntent(
            context: Context,
            bleDevice: BluetoothDeviceWithManufacturerData
        ): Intent {
            val intent = Intent(context, BleConnectionLoadingPopupActivity::class.java)
            intent.putExtra(KEY_BLE_DEVICE, bleDevice)
            return intent
        }
    }
}
