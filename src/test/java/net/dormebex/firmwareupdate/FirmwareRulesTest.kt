/*
 * Checks three pieces of firmware-update and protocol logic with no device: the retry helper
 * Utils.repeatIf, the split of a firmware file into metadata and image, and PowerBoard's reading
 * of an app data payload. Each test runs the real code on fixed input and also checks an input
 * that must give null.
 */
package net.dormebex.firmwareupdate

import com.tallevio.kotlin.utils.math.bitsAsInt
import kotlinx.coroutines.runBlocking
import net.dormebex.firmwareupdate.utils.Utils
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.wdprotocol.Protocol
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import java.io.File

class FirmwareRulesTest {

    @Test
    fun repeatIfStopsAtTheFirstAcceptedResultAndGivesUpPastItsCount() = runBlocking {
        val tries = mutableListOf<Int>()
        // repeat receives 1, 2, 3. The third result meets the stop condition, so 3 is returned and
        // no fourth try runs.
        assertEquals(3, Utils.repeatIf(maxRepeatCount = 5, repeat = { tries += it; it }, repeatStopCondition = { it == 3 }))
        assertEquals(listOf(1, 2, 3), tries)

        tries.clear()
        // With maxRepeatCount 2 there are still three tries, the first plus two repeats, and then
        // the result is null.
        assertNull(Utils.repeatIf(maxRepeatCount = 2, repeat = { tries += it; it }, repeatStopCondition = { false }))
        assertEquals(listOf(1, 2, 3), tries)
    }

    @Test
    fun aFirmwareFileSplitsIntoItsMetadataAndImage() {
        val bytes = File("stubs/firmware/drive-101.bin").readBytes()
        val file = FirmwareFile.parse(bytes)!!
        assertEquals(2.toByte(), file.applicationMetadata.nodeId)
        assertEquals(101L, file.applicationMetadata.build)
        assertEquals(0x21.toByte(), file.applicationMetadata.hardwareId)
        assertEquals("Drive", file.applicationMetadata.fwDescription)
        // The image is everything from byte 128 on, so the first 128 bytes carry the metadata. A
        // 127-byte file is too short and parses to null.
        assertArrayEquals(bytes.copyOfRange(128, bytes.size), file.firmware)
        assertNull(FirmwareFile.parse(bytes.copyOf(127)))
    }

    @Test
    fun theAppDataPayloadUnpacksItsFieldsAndRejectsAnUnknownMode() {
        val payload = byteArrayOf(
            'A'.code.toByte(), 'B'.code.toByte(), 'C'.code.toByte(), 'D'.code.toByte(), 0x10, 0x27, 0, 0,
            1, 0, 2, 0, 3, 0, 4, 0, 0x05, 0x01, 0x1C, 0x42, 0x73, 0x0A, 0x05
        )
        val board = PowerBoard.parse(Protocol.encode(payload, 0, 1, 0x81.toByte()))!!
        assertEquals("ABCD", board.systemId)
        assertEquals(10_000L, board.cycles)
        assertEquals("271", board.faultsTotal)
        assertEquals(12, board.batteryLvl)
        assertEquals(PowerBoard.SysMode.SOFTSEMIAUTOMATIC, board.sysMode)
        assertEquals(listOf(2, 4, 3, 7), listOf(board.tractionLvl, board.weldingLvl, board.tractionLimit, board.weldingLimit))
        assertEquals(listOf(false, true, false, true), listOf(board.systemLockStatus, board.softModeStatus, board.tractionLockStatus, board.weldingLockStatus))
        assertEquals(listOf(true, false, true, false), board.maintenanceFlags.take(4))
        // a field narrower than four bits takes only its own bits
        assertEquals(1, 0x06.toByte().bitsAsInt(1, 2))

        // Only byte 18 of the 23 changes, from 0x1C to 0x3C, and that alone must make parse fail.
        // The next line cuts the payload to 22 bytes, which must fail too.
        payload[18] = 0x3C
        assertNull(PowerBoard.parse(Protocol.encode(payload, 0, 1, 0x81.toByte())))
        assertNull(PowerBoard.parse(Protocol.encode(payload.copyOf(22), 0, 1, 0x81.toByte())))
    }
}
