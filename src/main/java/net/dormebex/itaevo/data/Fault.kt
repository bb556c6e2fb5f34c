/*
 * Pairs a fault description with its number in an immutable value.
 */
package net.dormebex.itaevo.data

data class Fault(val faultDesc: String, val faultNum: Int)
