/*
 * Little-endian conversions between integers and byte arrays, and bit extraction from single
 * bytes, built on the buffers from Math.
 */
@file:JvmName("MathKt")

package com.tallevio.kotlin.utils.math

fun Int.toByteArray() : ByteArray = Math.leByteBufferAllocate(size()).putInt(this).array()

// Size of an Int in bytes
fun Int.size() : Int = Int.SIZE_BYTES

fun Long.toByteArray() : ByteArray = Math.leByteBufferAllocate(Long.SIZE_BYTES).putLong(this).array()




/**
 * Keeps the first four bytes, which in little-endian order are the low 32 bits, and throws if
 * fewer than four exist.
 */
fun ByteArray.asUIntByteArray() : ByteArray = copyOfRange(0, Int.SIZE_BYTES)
fun Long.asUIntByteArray() : ByteArray = toByteArray().asUIntByteArray()

fun Byte.bit(position: Int): Int {
    return toUnsignedByte() shr position and 1
}

fun Byte.bits() : List<Int> = (0..7).map(::bit)

fun Byte.bitsAsInt(first: Int, last: Int) : Int {
    // Takes bits first through last minus one, so first 2 and last 5 give mask 7, which covers
    // bits 2 to 4.
    val mask = (1 shl (last - first)) - 1
    return (toUnsignedByte() shr first) and mask
}

fun ByteArray.toShort(): Short {
    return Math.leByteBufferWrap(this).short
}
fun ByteArray.toUShort(): Int {
    if (size != Short.SIZE_BYTES) {
        throw NumberFormatException("Invalid size, expected ${Short.SIZE_BYTES}, found $size")
    }
    return (this[1].toInt() and 0xFF shl 8) or (this[0].toInt() and 0xFF)
}

fun ByteArray.toInt(): Int {
    return Math.leByteBufferWrap(this).int
}
fun ByteArray.toULong(): Long {
    // Assembles up to four bytes, little-endian, into a non-negative Long; missing high bytes
    // count as zero, and bytes past the fourth are ignored.
    return (0L.takeIf { size <= 3 } ?: (((this[3].toLong() and 0xFFL) shl 24))) or
           (0L.takeIf { size <= 2 } ?: (((this[2].toLong() and 0xFFL) shl 16))) or
           (0L.takeIf { size <= 1 } ?: (((this[1].toLong() and 0xFFL) shl  8))) or
           (0L.takeIf { size == 0 } ?: (((this[0].toLong() and 0xFFL)       )))
}

fun Int.fdiv(i: Int): Double = this.toDouble() / i

fun Byte.toUnsignedByte() = toInt().and(0xFF)
