/*
 * Answers whether a BLE scan and connection can go ahead by reading, on each call, the runtime
 * permissions, the Bluetooth adapter and the location setting. check() wraps the first problem
 * found in a BleAndLocationState, whose koCause is null only when all three are fine.
 * missingPermissions lets a caller request exactly the permissions still to be granted.
 */
package com.tallevio.permissions

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

/**
 * Tells whether scanning and connecting can work: the runtime permissions they need on this SDK,
 * the Bluetooth adapter's state and the location setting, checked in that order.
 */
class BleAndLocationHelper(private val context: Context) {

    enum class Cause {
        PERMISSION,
        BLE_OFF,
        LOCATION_OFF
    }

    class BleAndLocationState(val koCause: Cause?) {
        val bleAndLocationOk: Boolean get() = koCause == null
    }

    /**
     * From SDK S on, the two Bluetooth runtime permissions are needed as well as fine location;
     * below S, fine location is the only one.
     */
    private val requiredPermissions: List<String>
        get() = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }

    val missingPermissions: List<String>
        get() = requiredPermissions.filter { context.checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }

    fun check(): BleAndLocationState {
        val bluetoothAdapter = (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter
        val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return BleAndLocationState(
            when {
                missingPermissions.isNotEmpty() -> Cause.PERMISSION
                // A null adapter also gives BLE_OFF, because null is not equal to true.
                bluetoothAdapter?.isEnabled != true -> Cause.BLE_OFF
                !locationManager.isLocationEnabled -> Cause.LOCATION_OFF
                else -> null
            }
        )
    }
}
