/*
 * Round-trips messages through Protocol.encode and a fresh Protocol decoder. Every packet's chunks
 * are fed to the decoder in order, and the test collects what reaches the two listener callbacks.
 * The tests cover the packet count, the limit of 20 bytes per chunk, an exact frame, and what
 * happens with corrupted or missing data. The last test checks which response opcodes Message
 * expects for a request.
 */
package net.dormebex.wdprotocol

import net.dormebex.wdprotocol.models.Message
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtocolTest {

    /**
     * Keeps valid and invalid messages apart, so a test can assert that nothing valid came
     * through.
     */
    private class Received : Protocol.Listener {
        val messages = mutableListOf<Message>()
        val invalid = mutableListOf<Message>()
        override fun onMessageAvailable(message: Message) { messages += message }
        override fun onInvalidMessageFound(message: Message) { invalid += message }
    }

    /**
     * Copies each chunk, so a test can change bytes without altering the encoded message.
     */
    private fun chunksOf(message: Message) = message.packets.flatMap { packet -> packet.chunks.map { it.rawData.copyOf() } }

    /**
     * A new Protocol per call, so no partial frame carries over between tests.
     */
    private fun receive(chunks: List<ByteArray>): Received {
        val received = Received()
        val protocol = Protocol().also { it.addListener(received) }
        chunks.forEach { protocol.addRawChunkPayload(it) }
        return received
    }

    @Test
    fun shortAndLongPayloadsComeBackWhole() {
        for (payload in listOf(byteArrayOf(7, 0, 9), ByteArray(600) { (it * 31).toByte() })) {
            val sent = Protocol.encode(payload, 2, 0x01, 0x81.toByte())
            // Ceiling division by 245 bytes per packet. Three bytes give 247 / 245 = 1 packet, and
            // 600 bytes give 844 / 245 = 3 packets.
            assertEquals((payload.size + 244) / 245, sent.packets.size)
            assertTrue(sent.packets.all { packet -> packet.chunks.all { it.rawData.size <= 20 } })

            val message = receive(chunksOf(sent)).messages.single()
            assertEquals(0x01.toByte(), message.srv)
            assertEquals(0x81.toByte(), message.opc)
            assertArrayEquals(payload, message.payload)
        }
    }

    @Test
    fun anEmptyPayloadIsStillOnePacket() {
        val sent = Protocol.encode(ByteArray(0), 1, 0x02, 0x02)
        assertEquals(1, sent.packets.size)
        assertArrayEquals(ByteArray(0), receive(chunksOf(sent)).messages.single().payload)
    }

    @Test
    fun aFrameIsLaidOutByteForByte() {
        // COBS code, control 0xC0 (first and last packet 0), src 0, dst 2, srv 1, opc 1, payload 5,
        // CRC32 of C0 00 02 01 01 05 little-endian (65 D8 90 62), trailing 0; each zero before the
        // last is replaced by the distance to the next one.
        val frame = chunksOf(Protocol.encode(byteArrayOf(5), 2, 0x01, 0x01)).reduce(ByteArray::plus)
        // The 0x09 at index 2 stands for the src zero, since the trailing zero is 9 bytes after
        // it. The frame is one code byte, ten framed bytes and the trailing zero.
        val expected = intArrayOf(0x02, 0xC0, 0x09, 0x02, 0x01, 0x01, 0x05, 0x65, 0xD8, 0x90, 0x62, 0x00)
        assertArrayEquals(ByteArray(expected.size) { expected[it].toByte() }, frame)
    }

    @Test
    fun aChangedByteMakesTheMessageInvalid() {
        val chunks = chunksOf(Protocol.encode(byteArrayOf(1, 2, 3, 4, 5, 6, 7, 8), 2, 0x01, 0x81.toByte()))
        // In the layout above, index 7 of the first chunk is the second payload byte. It goes from
        // 2 to 3, so the CRC no longer matches.
        chunks[0][7] = (chunks[0][7] + 1).toByte()

        val received = receive(chunks)
        assertTrue(received.messages.isEmpty())
        assertEquals(1, received.invalid.size)
    }

    @Test
    fun aLostPacketMakesTheMessageInvalid() {
        val sent = Protocol.encode(ByteArray(600) { it.toByte() }, 2, 0x02, 0x06)
        // Of three packets, the middle one is dropped. The first and last arrive, and they yield
        // one invalid message.
        val chunks = listOf(sent.packets[0], sent.packets[2]).flatMap { packet -> packet.chunks.map { it.rawData.copyOf() } }

        val received = receive(chunks)
        assertTrue(received.messages.isEmpty())
        assertEquals(1, received.invalid.size)
    }

    @Test
    fun theNextMessageStartsAfterAnInvalidOne() {
        // Index 8 is the third payload byte, 3, set to 0x55. Being nonzero, it keeps the frame
        // boundary intact, so the next message decodes normally.
        val broken = chunksOf(Protocol.encode(byteArrayOf(1, 2, 3), 2, 0x01, 0x01)).also { it[0][8] = 0x55 }
        val good = chunksOf(Protocol.encode(byteArrayOf(4, 5), 2, 0x01, 0x02))

        val received = receive(broken + good)
        assertEquals(1, received.invalid.size)
        assertArrayEquals(byteArrayOf(4, 5), received.messages.single().payload)
    }

    @Test
    fun responsesAreKnownOnlyForRequestsThatExpectThem() {
        val app = Message.Srv.SrvIdApplication.Opc.REQ_APPDATA
        assertEquals(listOf(Message.Srv.SrvIdApplication.Opc.RES_APPDATA.opc), Message.getResponseOpcs(app.srv, app.opc))
        val toggle = Message.Srv.SrvIdApplication.Opc.REQ_OPC_TGL_TRAC_LOCK
        assertEquals(null, Message.getResponseOpcs(toggle.srv, toggle.opc))
        val setup = Message.Srv.SrvIdBootloader.Opc.REQ_UPLOAD_SETUP
        // The setup request accepts two response opcodes: a raw 0x85 and RES_UPLOAD_SETUP. A
        // toggle has no response list, which gives null.
        assertEquals(listOf(0x85.toByte(), Message.Srv.SrvIdBootloader.Opc.RES_UPLOAD_SETUP.opc), Message.getResponseOpcs(setup.srv, setup.opc))
    }
}
