/*
 * Parses an 11-byte bootloader upload status payload and gives null for any other length. Byte 0
 * is the hardware id, bytes 1 and 2 are progress and done, and bytes 3–6 and 7–10 go through
 * toULong to give offset and maxLength.
 */
package net.dormebex.data.bootloader

import com.tallevio.kotlin.utils.math.toULong
import com.tallevio.kotlin.utils.math.toUnsignedByte
import net.dormebex.wdprotocol.models.Message

data class UploadGetData(
        val hardwareId: Byte,
        val progress: Int,
        val done: Int,
        val offset: Long,
        val maxLength: Long
) {
    /**
     * Dividing by the Double 255.0 avoids integer division to zero. For example, progress 128
     * gives 128/255×100 ≈ 50.2, which is truncated to 50.
     */
    val progressPercentage: Int = ((progress / MAX_PROGRESS) * 100).toInt()

    companion object {
        private const val MAX_PROGRESS = 255.0

        fun parse(message: Message): UploadGetData? {
            val payload = message.payload

            if (message.payload.size != 11) {
                return null
            }

            return UploadGetData(
                    hardwareId = payload[0],
                    progress = payload[1].toUnsignedByte(),
                    done = payload[2].toUnsignedByte(),
                    offset = payload.copyOfRange(3,7).toULong(),
                    maxLength = payload.copyOfRange(7,11).toULong()
            )
        }
    }
}
