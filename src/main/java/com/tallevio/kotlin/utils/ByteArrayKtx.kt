/*
 * Byte-array helpers for copying into place, Base64 and UTF-8 conversion, null-safe concatenation
 * and splitting on a separator byte.
 */
package com.tallevio.kotlin.utils

import android.util.Base64

/**
 * Overwrites bytes in place rather than shifting them, so size 8, start 6 and 3 bytes throws.
 */
fun ByteArray.addAll(startIndex: Int, data: ByteArray) {
    if (size < startIndex + data.size) {
        throw RuntimeException("Cannot insert ${data.size} elements starting at ${startIndex} on a ${size}-long ByteArray")
    }

    data.forEachIndexed { index, byte ->
        this[index + startIndex] = byte
    }
}

fun ByteArray.base64(): ByteArray {
    return Base64.encode(this, Base64.NO_WRAP)
}

fun ByteArray.asUtf8String(): String {
    return String(this, Charsets.UTF_8)
}
fun ByteArray.asUtf8String(start: Int, length: Int): String {
    return copyOfRange(start, start + length).asUtf8String()
}
fun ByteArray.asUtf8StringNullTerminated(start: Int, length: Int): String {
    // Stops decoding at the first zero byte in the window, so a zero at offset 2 of a 4-byte
    // window decodes only 2 bytes.
    val zeroIndex = copyOfRange(start, start + length).indexOf(0)
    val actualLength = if (zeroIndex == -1) length else zeroIndex
    return asUtf8String(start, actualLength)
}

fun ByteArray?.nullablePlus(elements: ByteArray) : ByteArray {
    val thisOrEmpty = (this ?: byteArrayOf())
    return thisOrEmpty.plus(elements)
}

/**
 * Each chunk ends with its separator byte, and bytes after the last separator are dropped, so
 * [1,0,2] split on 0 gives only [1,0].
 */
fun ByteArray.split(separator: Byte) : List<ByteArray> {
    val result = mutableListOf<ByteArray>()
    var entryStart = 0
    for (i in 0..lastIndex) {
        val isSeparator = this[i] == separator
        val nextEntryStart = i + 1
        if (isSeparator) {
            result.add(copyOfRange(entryStart, nextEntryStart))
            entryStart = nextEntryStart
        }
    }
    return result
}
