/*
 * Holds the Bluetooth LE identifiers and settings shared by the scanner and the connection
 * manager: the remote service and characteristic UUIDs, timeouts in milliseconds, and the
 * descriptor value that enables notifications.
 */
package net.dormebex.ble

import android.bluetooth.BluetoothGattDescriptor
import java.util.UUID

object Ble {

    object RemoteDevice {
        const val MANUFACTURER_ID = 0x0131
        val SERVICE_UUID = UUID.fromString("65333333-A115-11E2-9E9A-0800200CA100")

        object Characteristics {
            val CRT_UNACK_DATA_UUID: UUID = UUID.fromString("65333333-A115-11E2-9E9A-0800200CA102")
        }
    }

    object Const {
        private const val BASE_BLE_SUFFIX = "-0000-1000-8000-00805F9B34FB"
        const val SCAN_TIMEOUT = 10000L
        const val CONNECT_TIMEOUT = 30000L

        /**
         * Widens the 16-bit short form to a full 128-bit UUID by appending the Bluetooth base UUID
         * suffix.
         */
        val CHARACTERISTIC_UPDATE_NOTIFICATION_DESCRIPTOR_UUID: UUID = UUID.fromString("00002902" + BASE_BLE_SUFFIX)
        val GATT_SUBSCRIBE_VALUE: ByteArray = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
    }
}
