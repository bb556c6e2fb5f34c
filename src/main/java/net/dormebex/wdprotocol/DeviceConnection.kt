/*
 * Carries a connection's purpose, peripheral name and optional MAC address through a Parcel, and
 * also holds a connect flag and a status that are not written to the parcel.
 */
package net.dormebex.wdprotocol

import android.os.Parcel
import android.os.Parcelable

class DeviceConnection(var purpose: Purpose, var peripheralName: String, var mac: String? = null) : Parcelable{
    enum class Purpose {
        NONE, FIRST_CONNECT, PAIRED
    }

    enum class Status {
        NOT_CONNECTED, SHOULD_CONNECT, SHOULD_CONNECT_FAILED, CONNECTED, DISCONNECT_REQUESTED, DISCONNECTED

    }

    companion object CREATOR : Parcelable.Creator<DeviceConnection> {
        override fun createFromParcel(parcel: Parcel): DeviceConnection {
            // Reads in the same order writeToParcel writes. A null purpose or name throws
            // NullPointerException, an unknown purpose name throws IllegalArgumentException, and
            // shouldConnect and status come back as their defaults.
            return DeviceConnection(Purpose.valueOf(parcel.readString()!!), parcel.readString()!!, parcel.readString())
        }

        override fun newArray(size: Int): Array<DeviceConnection?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(purpose.name)
        parcel.writeString(peripheralName)
        parcel.writeString(mac)
    }

    var shouldConnect = false
    var status = Status.NOT_CONNECTED
}
