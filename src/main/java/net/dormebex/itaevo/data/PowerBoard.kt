/*
 * Holds one power board status: a system id, a cycle count, five fault counters, a drive mode,
 * levels, limits, lock flags and maintenance flags. parse builds it from a 23-byte message payload
 * by slicing fixed byte offsets and bit fields. SysMode.build combines the raw mode field with the
 * soft-mode bit. writeToParcel and CREATOR must keep the same field order, because the parcel
 * carries no field names. The fault counters are summed or paired with localized labels for
 * display.
 */
package net.dormebex.itaevo.data

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.tallevio.kotlin.utils.asUtf8String
import com.tallevio.kotlin.utils.math.bit
import com.tallevio.kotlin.utils.math.bits
import com.tallevio.kotlin.utils.math.bitsAsInt
import com.tallevio.kotlin.utils.math.toUShort
import com.tallevio.kotlin.utils.math.toULong
import net.dormebex.itaevo.R
import net.dormebex.wdprotocol.models.Message

data class PowerBoard (
    val systemId: String,
    val cycles: Long,
    val hallFaults: Int,
    val shortCircuitsFaults: Int,
    val servoFaults: Int,
    val weldingFaults: Int,
    val tempFaults: Int,
    val sysMode: SysMode,
    val batteryLvl: Int,
    val weldingLvl: Int,
    val tractionLvl: Int,
    val weldingLimit: Int,
    val tractionLimit: Int,
    val systemLockStatus: Boolean,
    val softModeStatus: Boolean,
    val tractionLockStatus: Boolean,
    val weldingLockStatus: Boolean,
    val maintenanceFlags: List<Boolean>
) : Parcelable {
    /**
     * Adds the five counters as Int and formats the sum as a decimal string; for example 1, 2, 0,
     * 0 and 3 give "6".
     */
    val faultsTotal: String
        get() = (hallFaults + shortCircuitsFaults + servoFaults + weldingFaults + tempFaults).toString()

    /**
     * Pairs each counter with a localized label in a fixed order; shortCircuitsFaults is shown
     * under the motor label.
     */
    fun getFaultsList(context: Context): List<Fault> {
        return listOf(
            Fault(context.getString(R.string.faults_hall), hallFaults),
            Fault(context.getString(R.string.faults_motor), shortCircuitsFaults),
            Fault(context.getString(R.string.faults_servo), servoFaults),
            Fault(context.getString(R.string.faults_welding), weldingFaults),
            Fault(context.getString(R.string.faults_temperature), tempFaults),
        )
    }

    /**
     * value is both the text shown for soft modes and the key that build(String) matches against.
     */
    enum class SysMode(val value: String) {
        AUTOMATIC("Automatic"),
        SOFTAUTOMATIC("Aut-SOFT"),
        SEMIAUTOMATIC("Semiautomatic"),
        SOFTSEMIAUTOMATIC("Sem-SOFT"),
        MANUAL("Manual"),
        SOFTMANUAL("Man-SOFT");

        /**
         * Only the three non-soft modes get localized strings; soft modes return their raw value
         * text unchanged.
         */
        fun getDescription(context: Context): String {
            return when (this) {
                AUTOMATIC -> context.getString(R.string.general_mode_automatic)
                SEMIAUTOMATIC -> context.getString(R.string.general_mode_semiautomatic)
                MANUAL -> context.getString(R.string.general_mode_manual)
                SOFTAUTOMATIC,
                SOFTSEMIAUTOMATIC,
                SOFTMANUAL -> value
            }
        }

        companion object {
            fun build(value: String?): SysMode {
                // A null or unmatched string falls back to AUTOMATIC, while the Int overload
                // returns null for an unknown value.
                return entries.firstOrNull { it.value == value } ?: AUTOMATIC
            }

            /**
             * For example, rawValue 1 with softMode true gives SOFTSEMIAUTOMATIC, and rawValue 3
             * gives null, which makes parse reject the message.
             */
            fun build(rawValue: Int, softMode: Boolean): SysMode? {
                return when (rawValue) {
                    0 -> if (softMode) SOFTAUTOMATIC else AUTOMATIC
                    1 -> if (softMode) SOFTSEMIAUTOMATIC else SEMIAUTOMATIC
                    2 -> if (softMode) SOFTMANUAL else MANUAL
                    else -> null
                }
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes fields in the exact order that createFromParcel reads them. Each Boolean is written
     * as compareTo(false), so true becomes 1 and false becomes 0. The mode is stored by enum name,
     * and the maintenance flags are preceded by their count.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(systemId)
        parcel.writeLong(cycles)
        parcel.writeInt(hallFaults)
        parcel.writeInt(shortCircuitsFaults)
        parcel.writeInt(servoFaults)
        parcel.writeInt(weldingFaults)
        parcel.writeInt(tempFaults)
        parcel.writeString(sysMode.name)
        parcel.writeInt(batteryLvl)
        parcel.writeInt(weldingLvl)
        parcel.writeInt(tractionLvl)
        parcel.writeInt(weldingLimit)
        parcel.writeInt(tractionLimit)
        parcel.writeInt(systemLockStatus.compareTo(false))
        parcel.writeInt(softModeStatus.compareTo(false))
        parcel.writeInt(tractionLockStatus.compareTo(false))
        parcel.writeInt(weldingLockStatus.compareTo(false))
        parcel.writeInt(maintenanceFlags.size)
        maintenanceFlags.forEach { parcel.writeInt(it.compareTo(false)) }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<PowerBoard> = object : Parcelable.Creator<PowerBoard> {
            override fun createFromParcel(parcel: Parcel): PowerBoard {
                return PowerBoard(
                    systemId = parcel.readString()!!,
                    cycles = parcel.readLong(),
                    hallFaults = parcel.readInt(),
                    shortCircuitsFaults = parcel.readInt(),
                    servoFaults = parcel.readInt(),
                    weldingFaults = parcel.readInt(),
                    tempFaults = parcel.readInt(),
                    sysMode = SysMode.valueOf(parcel.readString()!!),
                    batteryLvl = parcel.readInt(),
                    weldingLvl = parcel.readInt(),
                    tractionLvl = parcel.readInt(),
                    weldingLimit = parcel.readInt(),
                    tractionLimit = parcel.readInt(),
                    systemLockStatus = parcel.readInt() != 0,
                    softModeStatus = parcel.readInt() != 0,
                    tractionLockStatus = parcel.readInt() != 0,
                    weldingLockStatus = parcel.readInt() != 0,
                    maintenanceFlags = parcel.readInt().let { count ->
                        List(count) { parcel.readInt() != 0 }
                    }
                )
            }
            override fun newArray(size: Int): Array<PowerBoard?> {
                return arrayOfNulls(size)
            }
        }

        // Decodes a 23-byte status payload; null on a wrong length or an unknown mode
        fun parse(message: Message): PowerBoard? {
            val payload = message.payload
            // Any length other than 23 is rejected before indexing, so the fixed offsets below
            // cannot run past the end.
            if (message.payload.size != 23) {
                return null
            }

            // Layout: bytes 0–3 hold the id, 4–7 the cycle count, and 8–17 five 2-byte counters.
            // Bytes 18–20 pack two 4-bit fields each, byte 21 holds status bits, and byte 22 holds
            // the maintenance bits.
            val systemId = payload.asUtf8String(0, 4)
            val cycles = payload.copyOfRange(4, 8).toULong()
            val hallFaults = payload.copyOfRange(8, 10).toUShort()
            val shortCircuitsFaults = payload.copyOfRange(10, 12).toUShort()
            val servoFaults = payload.copyOfRange(12, 14).toUShort()
            val weldingFaults = payload.copyOfRange(14, 16).toUShort()
            val tempFaults = payload.copyOfRange(16, 18).toUShort()
            val batteryLvl = payload[18].bitsAsInt(0, 4)
            val weldingLvl = payload[19].bitsAsInt(4, 8)
            val tractionLvl = payload[19].bitsAsInt(0, 4)
            val weldingLimit = payload[20].bitsAsInt(4, 8)
            val tractionLimit = payload[20].bitsAsInt(0, 4)
            val systemStatus = payload[21].bit(0) == 1
            val softModeStatus = payload[21].bit(1) == 1
            // This line comes after softModeStatus because build needs that flag. The two halves
            // of byte 18 are the battery level and the mode, so a mode value outside 0–2 discards
            // the whole message.
            val sysMode = SysMode.build(payload[18].bitsAsInt(4, 8), softModeStatus) ?:
                return null
            val tractionLockStatus = payload[21].bit(2) == 1
            val weldingLockStatus = payload[21].bit(3) == 1
            // The list length is whatever bits() yields for one byte, and each element is true
            // where that bit is 1.
            val maintenance = payload[22].bits().map { it == 1 }

            // The arguments are positional and must follow the constructor order; systemStatus
            // fills systemLockStatus.
            return PowerBoard(
                systemId, cycles, hallFaults, shortCircuitsFaults, servoFaults,
                weldingFaults, tempFaults, sysMode, batteryLvl, weldingLvl,
                tractionLvl, weldingLimit, tractionLimit, systemStatus,
                softModeStatus, tractionLockStatus, weldingLockStatus,
                maintenance
            )
        }
    }
}
