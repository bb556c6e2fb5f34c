/*
 * Holds a device configuration decoded from a protocol Message: three level counts and eight
 * maintenance strings. parse builds it from a fixed-size payload and returns null on any other
 * size. Instances can also cross an Android Parcel, where writeToParcel and CREATOR must handle
 * the same eleven fields in the same order.
 */
package net.dormebex.itaevo.data

import android.os.Parcel
import android.os.Parcelable
import com.tallevio.kotlin.utils.asUtf8StringNullTerminated
import com.tallevio.kotlin.utils.math.toUnsignedByte
import net.dormebex.wdprotocol.models.Message

data class PBConfiguration(
    val tractionLvls: Int,
    val weldingLvls: Int,
    val maintenanceParts: Int,
    val maintenanceString0: String,
    val maintenanceString1: String,
    val maintenanceString2: String,
    val maintenanceString3: String,
    val maintenanceString4: String,
    val maintenanceString5: String,
    val maintenanceString6: String,
    val maintenanceString7: String
) : Parcelable {
    /**
     * Index k of this list is maintenanceStringk. It is built once at construction and, being
     * outside the primary constructor, takes no part in data-class equals or copy.
     */
    val maintenanceString = listOf(maintenanceString0, maintenanceString1, maintenanceString2, maintenanceString3,
        maintenanceString4, maintenanceString5, maintenanceString6, maintenanceString7)

    /**
     * The order here (three ints, then strings 0 to 7) must stay in step with createFromParcel, or
     * the fields come back shifted.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(tractionLvls)
        parcel.writeInt(weldingLvls)
        parcel.writeInt(maintenanceParts)
        parcel.writeString(maintenanceString0)
        parcel.writeString(maintenanceString1)
        parcel.writeString(maintenanceString2)
        parcel.writeString(maintenanceString3)
        parcel.writeString(maintenanceString4)
        parcel.writeString(maintenanceString5)
        parcel.writeString(maintenanceString6)
        parcel.writeString(maintenanceString7)
    }

    /**
     * Returning 0 declares that no special objects such as file descriptors are written.
     */
    override fun describeContents(): Int {
        return 0
    }

    companion object {
        // Payload: three level bytes, then eight 16-byte slots each holding a null-terminated string of up to 15 bytes
        fun parse(message: Message): PBConfiguration? {
            val payload = message.payload
            // 131 is 3 level bytes plus 8 slots of 16 bytes. Slot k starts at 3 + 16k, so slot 7
            // starts at 115 and ends at byte 130.
            if (message.payload.size != 131) return null
            return PBConfiguration(payload[0].toUnsignedByte(), payload[1].toUnsignedByte(), payload[2].toUnsignedByte(),
                payload.asUtf8StringNullTerminated(3, 15), payload.asUtf8StringNullTerminated(19, 15),
                payload.asUtf8StringNullTerminated(35, 15), payload.asUtf8StringNullTerminated(51, 15),
                payload.asUtf8StringNullTerminated(67, 15), payload.asUtf8StringNullTerminated(83, 15),
                payload.asUtf8StringNullTerminated(99, 15), payload.asUtf8StringNullTerminated(115, 15))
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<PBConfiguration> {
            // The !! calls throw if a string read back as null.
            override fun createFromParcel(parcel: Parcel): PBConfiguration {
                return PBConfiguration(
                    parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readString()!!,
                    parcel.readString()!!, parcel.readString()!!, parcel.readString()!!, parcel.readString()!!,
                    parcel.readString()!!, parcel.readString()!!, parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<PBConfiguration?> {
                return arrayOfNulls(size)
            }
        }
    }

}
