/*
 * Gives the scan screen two streams: the readiness state from BleAndLocationHelper and the
 * machines found by the foreground BLE scan. A scan is first only requested; it becomes a real
 * scan once a check passes. The readiness LiveData checks again on every Bluetooth or location
 * broadcast and retries the pending scan at that point, so switching a setting on starts the scan
 * without another call. Clearing the view model stops the scan and removes its listener.
 */
package net.dormebex.itaevo.ui.scan

import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import com.tallevio.permissions.BleAndLocationHelper
import net.dormebex.BleCommunicationManager
import net.dormebex.ble.BluetoothDeviceWithManufacturerData

class ScanDevicesListViewModel(app: Application) : AndroidViewModel(app) {

    private val bleAndLocationHelper = BleAndLocationHelper(app)

    val missingPermissions: List<String> get() = bleAndLocationHelper.missingPermissions

    val bleScannerLivedata = BleScannerLiveData()

    /**
     * Checked again each time Bluetooth or location is switched while observed.
     */
    val bleAndLocationLiveData: LiveData<BleAndLocationHelper.BleAndLocationState> =
        object : LiveData<BleAndLocationHelper.BleAndLocationState>() {
            private val receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) = update()
            }

            private fun update() {
                value = bleAndLocationHelper.check()
                // Each check also retries a requested scan, so a scan held back by Bluetooth or
                // location starts as soon as the broadcast arrives.
                bleScannerLivedata.scanIfRequested()
            }

            override fun onActive() {
                super.onActive()
                // The receiver is registered only while there is an active observer and is
                // unregistered in onInactive.
                getApplication<Application>().registerReceiver(receiver, IntentFilter().apply {
                    addAction(BluetoothAdapter.ACTION_STATE_CHANGED)
                    addAction(LocationManager.PROVIDERS_CHANGED_ACTION)
                })
                // Check at once, because the broadcasts only report later changes.
                update()
            }

            override fun onInactive() {
                super.onInactive()
                getApplication<Application>().unregisterReceiver(receiver)
            }
        }

    override fun onCleared() {
        super.onCleared()
        bleScannerLivedata.stopScanning()
    }

    /**
     * The machines found by the scan, one row per device address, in the order they were found.
     */
    inner class BleScannerLiveData : LiveData<List<BluetoothDeviceWithManufacturerData>>(emptyList()),
        BleCommunicationManager.ScanListener {

        private val devices = LinkedHashMap<String, BluetoothDeviceWithManufacturerData>()
        private var scanRequested = false

        /**
         * The scan starts once permissions, Bluetooth and location allow it.
         */
        fun startScanning() {
            scanRequested = true
            scanIfRequested()
        }

        internal fun scanIfRequested() {
            // With no pending request, or while a cause is still set, this does nothing and the
            // request stays pending.
            if (!scanRequested || !bleAndLocationHelper.check().bleAndLocationOk) return
            BleCommunicationManager.getInstance().let {
                it.addScanListener(this)
                it.startForegroundBleDevicesScan()
            }
        }

        internal fun stopScanning() {
            // Clearing the flag keeps a later broadcast from starting the scan again.
            scanRequested = false
            BleCommunicationManager.getInstance().let {
                it.stopForegroundBleDevicesScan()
                it.removeScanListener(this)
            }
        }

        override fun onScanStarted() {}

        override fun onScanStopped() {}

        override fun onDeviceDiscovered(bluetoothDevice: BluetoothDevice) {}

        override fun onScanResultDiscovered(scanResult: ScanResult) {
            val device = BluetoothDeviceWithManufacturerData.buildOrNull(scanResult) ?: return
            // Keyed by address, so a repeat result for a known device replaces its entry but keeps
            // its first position, since LinkedHashMap keeps insertion order on re-put.
            devices[device.device.address] = device
            // postValue delivers on the main thread whatever thread the callback runs on. toList()
            // gives observers a snapshot that later puts leave unchanged.
            postValue(devices.values.toList())
        }
    }
}
