/*
 * Parses a bootloader message whose payload is exactly one byte into a HardwareId. Any other
 * length, including empty, gives null.
 */
package net.dormebex.data.bootloader

import com.tallevio.kotlin.utils.math.toUnsignedByte
import net.dormebex.wdprotocol.models.Message

data class HardwareId(val hardwareId: Byte) {
    /**
     * Computed once at construction through toUnsignedByte.
     */
    val hardwareIdInt: Int = hardwareId.toUnsignedByte()

    companion object {
        fun parse(message: Message): HardwareId? {
            val payload = message.payload

            if (message.payload.size != 1) {
                return null
            }

            return HardwareId(hardwareId = payload[0])
        }
    }
}
