/*
 * Decodes a 64-byte protocol message payload into node firmware metadata and passes it between
 * Android components as a Parcelable. Equality and hashing are hand-written so the CRC array
 * compares by content, and CREATOR reads fields back in the order writeToParcel writes them.
 */
package net.dormebex.itaevo.data

import android.os.Parcel
import android.os.Parcelable

import com.tallevio.kotlin.utils.asUtf8StringNullTerminated
import com.tallevio.kotlin.utils.math.toULong
import com.tallevio.kotlin.utils.math.toUnsignedByte

import net.dormebex.wdprotocol.models.Message

data class NodeMetadata(
    val nodeId: Int,
    val build: Int,
    val metadataVersion: Byte,
    val hardwareId: Int,
    val fwDescription: String,
    val crc32: ByteArray
): Parcelable {


    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as NodeMetadata

        if (nodeId != other.nodeId) return false
        if (build != other.build) return false
        if (metadataVersion != other.metadataVersion) return false
        if (hardwareId != other.hardwareId) return false
        if (fwDescription != other.fwDescription) return false
        // contentEquals compares the CRC bytes, whereas the generated data-class equals would
        // compare array references.
        if (!crc32.contentEquals(other.crc32)) return false

        return true
    }

    override fun hashCode(): Int {
        var result = nodeId
        result = 31 * result + build
        result = 31 * result + metadataVersion
        result = 31 * result + hardwareId
        result = 31 * result + fwDescription.hashCode()
        // Must stay consistent with equals, so the array contributes through contentHashCode.
        result = 31 * result + crc32.contentHashCode()
        return result
    }

    fun formatBuildAndDescription(): String {
        // Example: build 412 and description "main" give "412 (main)".
        return "${build} (${fwDescription})"
    }

    companion object {
        fun parse(message: Message): NodeMetadata? {
            val payload = message.payload
            // Any payload that is not exactly 64 bytes long yields null instead of a partial
            // record.
            if (message.payload.size != 64)
                return null
            // Offsets: byte 0 is the node id and byte 7 the hardware id, both read as unsigned
            // values, bytes 2 to 5 are the build, byte 6 is the raw version and bytes 60 to 63 are
            // the CRC. The description comes from asUtf8StringNullTerminated with arguments 28 and
            // 32.
            return NodeMetadata(
                payload[0].toUnsignedByte(),
                payload.copyOfRange(2, 6).toULong().toInt(),
                payload[6],
                payload[7].toUnsignedByte(),
                payload.asUtf8StringNullTerminated(28, 32),
                payload.copyOfRange(60, 64)
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<NodeMetadata> {
            override fun createFromParcel(parcel: Parcel): NodeMetadata {
                return NodeMetadata(
                    parcel.readInt(),
                    parcel.readInt(),
                    parcel.readByte(),
                    parcel.readInt(),
                    parcel.readString()!!,
                    parcel.createByteArray()!!
                )
            }

            override fun newArray(size: Int): Array<NodeMetadata?> {
                return arrayOfNulls(size)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeInt(nodeId)
        out.writeInt(build)
        out.writeByte(metadataVersion)
        out.writeInt(hardwareId)
        out.writeString(fwDescription)
        out.writeByteArray(crc32)
    }
}
