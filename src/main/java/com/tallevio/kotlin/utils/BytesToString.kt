/*
 * Formats bytes as space-separated, two-digit uppercase hex, so 0x0A becomes 0A.
 */
package com.tallevio.kotlin.utils

fun ByteArray.toStringHexValues(): String = joinToString(separator = " ", transform = Byte::toHex)

fun Byte.toHex(): String = "%02X".format(this)
