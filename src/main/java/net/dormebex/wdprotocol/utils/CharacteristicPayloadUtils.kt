package net.dormebex.wdprotocol.utils

object CharacteristicPayloadUtils {
    /**
     * Splits the value into chunks that each end with a zero byte; trailing bytes
     * without a terminating zero form the last chunk.
     */
    fun splitCharacteristicPayloadInChunks(characteristicValue: ByteArray): List<ByteArray> {
        val list = mutableListOf<ByteArray>()
        var buffer: MutableList<Byte>? = null
        for (value in characteristicValue) {
            if (buffer == null) {
                buffer = mutableListOf()
            }
            // The terminating zero is added before the check, so each chunk keeps it as its last
            // byte.
            buffer.add(value)

            if (value == 0.toByte()) {
                list.add(buffer.toByteArray())
                buffer = null
            }
        }
        // Null here when input is empty or ends in zero, so no empty chunk is added.
        buffer?.let { list.add(it.toByteArray()) }

        return list
    }
}
