/*
 * Splits a raw firmware payload into a 64-byte file metadata block, a 64-byte application metadata
 * block and the remaining firmware bytes. Each parse returns null instead of throwing when its
 * block has the wrong size, and FirmwareFile.parse returns null if either nested parse fails. All
 * three classes are Parcelable, so a parsed file can be written to a Parcel. Each one overrides
 * equals and hashCode so that its ByteArray fields compare by content rather than by reference.
 */
package net.dormebex.firmwareupdate

import android.os.Parcel
import android.os.Parcelable
import com.tallevio.kotlin.utils.asUtf8StringNullTerminated
import com.tallevio.kotlin.utils.math.toULong
import kotlinx.parcelize.Parcelize
import net.dormebex.data.bootloader.Metadata

@Parcelize
data class FirmwareFile(
    val fileMetadata: FileMetadata,
    val applicationMetadata: ApplicationMetadata,
    val firmware: ByteArray
): Parcelable {

    /**
     * Compares the two metadata objects with their own equals and the firmware bytes by content,
     * since the generated data class equality would compare the ByteArray only by reference.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as FirmwareFile

        if (fileMetadata != other.fileMetadata) return false
        if (applicationMetadata != other.applicationMetadata) return false
        if (!firmware.contentEquals(other.firmware)) return false

        return true
    }

    /**
     * Combines the same three fields as equals with the usual 31 multiplier, hashing firmware by
     * content so that equal files hash alike.
     */
    override fun hashCode(): Int {
        var result = fileMetadata.hashCode()
        result = 31 * result + applicationMetadata.hashCode()
        result = 31 * result + firmware.contentHashCode()
        return result
    }

    @Parcelize
    data class FileMetadata(
        val fileMetaVersion: Byte,
        val fileDescription: String,
        val crc32: ByteArray
    ): Parcelable {
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as FileMetadata

            if (fileMetaVersion != other.fileMetaVersion) return false
            if (fileDescription != other.fileDescription) return false
            if (!crc32.contentEquals(other.crc32)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = fileMetaVersion.toInt()
            result = 31 * result + fileDescription.hashCode()
            result = 31 * result + crc32.contentHashCode()
            return result
        }

        companion object {
            /**
             * Reads fixed offsets: byte 0 is the version, the description is decoded by
             * asUtf8StringNullTerminated with arguments 28 and 32, and bytes 60 to 63 are copied
             * as the four crc32 bytes.
             */
            fun parse(payloadPart: ByteArray): FileMetadata? {

                // Expected file metadata size is 64 bytes
                if (payloadPart.size != 64) return null

                return FileMetadata(
                    fileMetaVersion = payloadPart[0],
                    fileDescription = payloadPart.asUtf8StringNullTerminated(28, 32),
                    crc32 = payloadPart.copyOfRange(60, 64)
                )
            }
        }
    }

    @Parcelize
    data class ApplicationMetadata(
        val nodeId: Byte,
        val build: Long,
        val metadataVersion: Byte,
        val hardwareId: Byte,
        val fwDescription: String,
        val crc32: ByteArray,
        val rawApplicationMetadata: ByteArray
    ): Parcelable {
        /**
         * Leaves rawApplicationMetadata out, matching hashCode, so two objects with the same
         * parsed fields are equal whatever their other raw bytes hold.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ApplicationMetadata

            if (nodeId != other.nodeId) return false
            if (build != other.build) return false
            if (metadataVersion != other.metadataVersion) return false
            if (hardwareId != other.hardwareId) return false
            if (fwDescription != other.fwDescription) return false
            if (!crc32.contentEquals(other.crc32)) return false

            return true
        }

        override fun hashCode(): Int {
            var result = nodeId.toInt()
            result = 31 * result + build.hashCode()
            result = 31 * result + metadataVersion
            result = 31 * result + hardwareId
            result = 31 * result + fwDescription.hashCode()
            result = 31 * result + crc32.contentHashCode()
            return result
        }

        companion object {
            /**
             * Byte 1 is not read. Bytes 2 to 5 become build via toULong, bytes 6 and 7 are
             * metadataVersion and hardwareId, and the description is decoded with arguments 8 and
             * 32. Bytes 60 to 63 are copied as crc32. The block itself, not a copy, is stored as
             * rawApplicationMetadata.
             */
            fun parse(payloadPart: ByteArray): ApplicationMetadata? {

                // Expected application metadata size is 64 bytes
                if (payloadPart.size != 64) return null

                return ApplicationMetadata(
                    nodeId = payloadPart[0],
                    build = payloadPart.copyOfRange(2, 6).toULong(),
                    metadataVersion = payloadPart[6],
                    hardwareId = payloadPart[7],
                    fwDescription = payloadPart.asUtf8StringNullTerminated(8, 32),
                    crc32 = payloadPart.copyOfRange(60, 64),
                    rawApplicationMetadata = payloadPart
                )
            }

            /**
             * Reparses the raw bytes held by a bootloader Metadata object, so the same 64-byte
             * size rule applies.
             */
            fun parse(metadata: Metadata): ApplicationMetadata? {
                return parse(metadata.rawApplicationMetadata)
            }
        }
    }

    companion object {
        /**
         * Layout: bytes 0 to 63 hold file metadata, 64 to 127 application metadata, and the rest
         * is firmware. A 1000-byte payload gives 872 firmware bytes, and exactly 128 bytes gives
         * an empty firmware array.
         */
        fun parse(payload: ByteArray): FirmwareFile? {

            if (payload.size < 128) return null

            // copyOfRange hands each parser exactly 64 bytes once the length check has passed, so
            // the size checks inside them succeed here; a null from either still aborts the whole
            // parse.
            val fileMetadata = FileMetadata.parse(payload.copyOfRange(0, 64)) ?: return null
            val applicationMetadata = ApplicationMetadata.parse(payload.copyOfRange(64, 128)) ?: return null
            val firmware = payload.copyOfRange(128, payload.size)

            return FirmwareFile(
                fileMetadata,
                applicationMetadata,
                firmware
            )
        }
    }
}
