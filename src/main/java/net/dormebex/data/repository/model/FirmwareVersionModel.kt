/*
 * Parcelable model of one firmware version identified by node, hardware and build numbers, built
 * from the network response.
 */
package net.dormebex.data.repository.model

import android.os.Parcel
import android.os.Parcelable
import net.dormebex.data.network.response.FirmwareVersionResponse

data class FirmwareVersionModel(
        val nodeId: Int,
        val hardwareId: Int,
        val build: Int
) : Parcelable {

    /**
     * Write order nodeId, hardwareId, build must match the read order in createFromParcel, or
     * fields get swapped on unparcelling.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(nodeId)
        out.writeInt(hardwareId)
        out.writeInt(build)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor(firmwareVersionResponse: FirmwareVersionResponse): this(
        nodeId = firmwareVersionResponse.nodeId,
        hardwareId = firmwareVersionResponse.hardwareId,
        build = firmwareVersionResponse.build
    )

    companion object CREATOR : Parcelable.Creator<FirmwareVersionModel> {
        override fun createFromParcel(parcel: Parcel): FirmwareVersionModel {
            // Kotlin evaluates the three readInt calls left to right, matching the write order.
            return FirmwareVersionModel(parcel.readInt(), parcel.readInt(), parcel.readInt())
        }

        override fun newArray(size: Int): Array<FirmwareVersionModel?> {
            return arrayOfNulls(size)
        }
    }
}
