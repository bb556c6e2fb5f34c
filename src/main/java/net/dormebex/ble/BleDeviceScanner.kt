/*
 * Runs a Bluetooth LE scan and passes its results to registered ScanListener objects. Start and
 * stop both check bleDevicesScanRunning, so a repeated call does nothing, and each one tells
 * listeners that the scan began or ended. The scan callback drops results that are not LE-only
 * devices or that have no name or no scan record. It hands each remaining result to every
 * listener. An optional timeout posted on a Handler stops the scan after Ble.Const.SCAN_TIMEOUT
 * (10 s).
 */
package net.dormebex.ble

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Handler
import timber.log.Timber

class BleDeviceScanner(private val bluetoothManager: BluetoothManager) {

    /**
     * This is a plain ArrayList that the callbacks iterate, so a listener must not add or remove
     * listeners inside one of its own callbacks, or the iteration throws
     * ConcurrentModificationException.
     */
    val scanListeners: MutableList<ScanListener> = ArrayList()
    var bleDevicesScanRunning = false

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the scanner, so
     * that thread needs a Looper, and the timeout runs on it.
     */
    private var scanHandler: Handler = Handler()

    internal var leScanCallback: ScanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult?) {
            super.onScanResult(callbackType, result)
            result?.let {
                it.device?.let { device ->
                    if (device.type == BluetoothDevice.DEVICE_TYPE_LE) {
                        Timber.d("Device received %1\$s - %2\$s with rssi %3\$d", device.address, device.name, it.rssi)
                        // Nameless LE devices are dropped here, after the type check has already
                        // skipped classic and dual-mode devices.
                        if (device.name.isNullOrEmpty()) {
                            Timber.d("Device with empty peripheralName found, avoid adding it to devices list")
                            return
                        }
                        if (it.scanRecord == null) {
                            Timber.d("Device with empty scan record found, avoid adding it to devices list")
                            return
                        }
                        // Each listener receives the device first and then the full scan result,
                        // one listener at a time.
                        scanListeners.forEach {
                            it.onDeviceDiscovered(device)
                            it.onScanResultDiscovered(result)
                        }
                    }
                }
            }
        }
    }

    private fun getAdapter(): BluetoothAdapter {
        return bluetoothManager.adapter
    }

    fun addScanListener(listener: ScanListener) {
        scanListeners.add(listener)
    }

    fun removeScanListener(listener: ScanListener) {
        scanListeners.remove(listener)
    }

    fun startBleDevicesScan(timeoutEnabled: Boolean = false) {
        if (bleDevicesScanRunning) {
            return
        }
        bleDevicesScanRunning = true
        scanListeners.forEach { it.onScanStarted() }
        val filters = ArrayList<ScanFilter>()
        // A filter built with no criteria matches every advertisement, so this list does not
        // narrow the scan.
        filters.add(ScanFilter.Builder().build())
        val settings = ScanSettings.Builder().build()
        getAdapter()?.bluetoothLeScanner?.let {
            it.startScan(filters, settings, leScanCallback)
            Timber.d("Scan started")
        }
        if (timeoutEnabled) {
            scanHandler.postDelayed({
                if (!bleDevicesScanRunning) {
                    return@postDelayed
                }
                Timber.d("BLE devices scan timeout")
                stopBleDevicesScan()
            }, Ble.Const.SCAN_TIMEOUT)
        }
    }

    fun stopBleDevicesScan() {
        if (!bleDevicesScanRunning) {
            return
        }
        getAdapter().bluetoothLeScanner?.let {
            it.stopScan(leScanCallback)
        }
        // A pending timeout belongs to this scan and must not stop the next one
        scanHandler.removeCallbacksAndMessages(null)
        Timber.d("Scan stopped")
        scanListeners.forEach {
            it.onScanStopped()
        }

        // The flag is cleared only after listeners are notified, so during onScanStopped the scan
        // still counts as running, and a startBleDevicesScan call made from there returns without
        // starting.
        bleDevicesScanRunning = false
    }

    abstract class ScanListener {
        open fun onScanStarted() {}
        open fun onScanStopped() {}
        open fun onDeviceDiscovered(bluetoothDevice: BluetoothDevice) {}
        open fun onScanResultDiscovered(scanResult: ScanResult) {}
    }
}
