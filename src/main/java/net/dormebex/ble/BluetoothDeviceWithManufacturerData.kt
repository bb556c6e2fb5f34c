/*
 * Wraps a Bluetooth LE scan hit as its device plus text decoded from manufacturer-specific data,
 * and makes the pair Parcelable. buildOrNull is the entry point: it gives null unless the scan
 * result has a device, a scan record and data for Ble.RemoteDevice.MANUFACTURER_ID. writeToParcel
 * and CREATOR must keep the same field order, device first and then the string, or unparcelling
 * reads the wrong values.
 */
package net.dormebex.ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Parcel
import android.os.Parcelable
import java.nio.charset.Charset

data class BluetoothDeviceWithManufacturerData(
        val device: BluetoothDevice,
        val manufacturerDataString: String
): Parcelable {

    /**
     * Returns the same decoded manufacturer string under a second name.
     */
    val peripheralName: String get() = manufacturerDataString

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelable(device, flags)
        parcel.writeString(manufacturerDataString)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<BluetoothDeviceWithManufacturerData> =
                object : Parcelable.Creator<BluetoothDeviceWithManufacturerData> {
            // Both reads use !!, so a parcel missing either value throws instead of building a
            // partial object.
            override fun createFromParcel(parcel: Parcel): BluetoothDeviceWithManufacturerData {
                return BluetoothDeviceWithManufacturerData(
                        parcel.readParcelable(BluetoothDeviceWithManufacturerData::class.java.classLoader)!!,
                        parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<BluetoothDeviceWithManufacturerData?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * For example, bytes [x, y, 'A', 'B', 'C', z] decode to "ABC". drop and dropLast do not
         * throw on short input, so three bytes or fewer decode to an empty string.
         */
        fun buildOrNull(scanResult: ScanResult): BluetoothDeviceWithManufacturerData? {
            val device = scanResult.device ?: return null
            val record = scanResult.scanRecord ?: return null
            val manufacturerSpecificData = record.getManufacturerSpecificData(Ble.RemoteDevice.MANUFACTURER_ID) ?: return null

            // Strip the two leading bytes and the trailing byte around the name
            return BluetoothDeviceWithManufacturerData(
                device = device,
                manufacturerDataString = String(manufacturerSpecificData.drop(2).dropLast(1).toByteArray(), Charset.forName("UTF-8"))
            )
        }
    }
}
