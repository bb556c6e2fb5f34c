/*
 * Wraps an 8-byte bootloader payload as a serial number and gives null for any other length.
 * equals and hashCode use array content, so serials with the same eight bytes match in sets and
 * maps.
 */
package net.dormebex.data.bootloader

import net.dormebex.wdprotocol.models.Message

data class Serial(val serialNumber: ByteArray) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Serial

        if (!serialNumber.contentEquals(other.serialNumber)) return false

        return true
    }

    override fun hashCode(): Int {
        return serialNumber.contentHashCode()
    }

    companion object {
        fun parse(message: Message): Serial? {
            val payload = message.payload

            if (message.payload.size != 8) {
                return null
            }

            return Serial(serialNumber = payload)
        }
    }
}
