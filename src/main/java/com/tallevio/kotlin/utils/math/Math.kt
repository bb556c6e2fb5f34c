/*
 * Wraps or allocates ByteBuffers in little-endian order, which the byte conversion helpers in this
 * package build on.
 */
package com.tallevio.kotlin.utils.math

import java.nio.ByteBuffer
import java.nio.ByteOrder

class Math {

    companion object {
        fun leByteBufferWrap(array: ByteArray) : ByteBuffer {
            return ByteBuffer.wrap(array).order(ByteOrder.LITTLE_ENDIAN)
        }

        fun leByteBufferAllocate(size: Int) : ByteBuffer {
            return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
        }
    }

}
