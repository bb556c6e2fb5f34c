/*
 * Parses a 65-byte bootloader payload into a hardware id and raw application metadata, and gives
 * null for any other length. equals and hashCode are overridden because data-class defaults
 * compare ByteArray fields by reference. Without this, two Metadata holding identical bytes would
 * be unequal.
 */
package net.dormebex.data.bootloader

import net.dormebex.wdprotocol.models.Message

data class Metadata constructor(
        val hardwareId: Byte,
        val rawApplicationMetadata: ByteArray
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Metadata

        if (hardwareId != other.hardwareId) return false
        if (!rawApplicationMetadata.contentEquals(other.rawApplicationMetadata)) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the fields the way a generated data-class hash does, so content-equal objects
        // hash alike.
        var result = hardwareId.toInt()
        result = 31 * result + rawApplicationMetadata.contentHashCode()
        return result
    }

    companion object {
        fun parse(message: Message): Metadata? {
            val payload = message.payload

            if (message.payload.size != 65) {
                return null
            }

            return Metadata(
                    hardwareId = payload[0],
                    rawApplicationMetadata = payload.copyOfRange(1, 65)
            )
        }
    }
}
