/*
 * Builds and parses framed packets that travel as a series of Chunk objects. On send, encode lays
 * out a COBS header byte, a control byte (bit 7 first, bit 6 last, low 6 bits packet number), src,
 * dst, srv and opc, then the payload, a CRC32 and a COBS trailer byte; it XOR-ciphers that buffer,
 * COBS-encodes it and slices the result into chunks. On receive, addRawChunkPayload appends chunks
 * until the newest one reports a packet end, then joins their raw data and decode undoes COBS and
 * XOR, checks the CRC32 and fills the header fields and payload. The outcome of each direction is
 * kept in encodeResult or decodeResult.
 */
package net.dormebex.wdprotocol.models

import com.tallevio.kotlin.utils.toStringHexValues
import com.tallevio.kotlin.utils.math.fdiv
import com.tallevio.kotlin.utils.math.toUnsignedByte

import net.dormebex.wdprotocol.codecs.CobsCodec
import net.dormebex.wdprotocol.codecs.Crc32
import net.dormebex.wdprotocol.codecs.XorCypher

import timber.log.Timber

import kotlin.experimental.and
import kotlin.experimental.or
import kotlin.math.ceil
import kotlin.math.min

class Packet {
    enum class EncodeResult {
        NOT_DONE,
        SUCCESS,
        FAILURE_COBS,
    }

    enum class DecodeResult {
        NOT_DONE,
        SUCCESS,
        FAILURE_COBS,
        FAILURE_CRC32,
        FAILURE_INVALID,
    }

    companion object {

        /**
         * Worked out from the constants below: a 6-byte header (HEADER_LENGTH) plus 4 CRC32 bytes
         * and 1 COBS trailer byte (TRAILER_LENGTH) gives 11.
         */
        const val OVERHEAD_LENGTH = 11

        /**
         * Equals PACKET_MAX_LENGHT minus OVERHEAD_LENGTH: 256 - 11 = 245.
         */
        const val PAYLOAD_MAX_LENGTH = 245

        /**
         * Bit positions in the control byte, matching the 0x40 (last) and 0x80 (first) masks used
         * in encode.
         */
        private const val CNT_FINAL_BIT_ADDRESS = 6

        private const val CNT_HEADER_ADDRESS = 1

        private const val CNT_HEADER_LENGHT = 1

        private const val CNT_INITIAL_BIT_ADDRESS = 7

        private const val COBS_HEADER_ADDRESS = 0

        private const val COBS_HEADER_LENGHT = 1

        private const val COBS_TRAILER_ADDRESS = 4

        private const val COBS_TRAILER_LENGHT = 1

        /**
         * Offset of the CRC32 relative to the end of the payload, not to the start of the buffer.
         */
        private const val CRC32_TRAILER_1ST_ADDRESS = 0

        private const val CRC32_TRAILER_LENGHT = 4

        private const val DST_HEADER_ADDRESS = 3

        private const val DST_HEADER_LENGHT = 1

        private const val OPC_HEADER_ADDRESS = 5

        private const val OPC_HEADER_LENGHT = 1

        private const val PACKET_MAX_LENGHT = 256

        private const val SRC_HEADER_ADDRESS = 2

        private const val SRC_HEADER_LENGHT = 1

        private const val SRV_HEADER_ADDRESS = 4

        private const val SRV_HEADER_LENGHT = 1

        private const val HEADER_LENGTH =
            COBS_HEADER_LENGHT + CNT_HEADER_LENGHT + SRC_HEADER_LENGHT + DST_HEADER_LENGHT + SRV_HEADER_LENGHT + OPC_HEADER_LENGHT

        private const val TRAILER_LENGTH = CRC32_TRAILER_LENGHT + COBS_TRAILER_LENGHT

        /**
         * Rounds the division up, so a partial tail still gets its own chunk; a zero length still
         * yields one chunk.
         */
        private fun chunksCount(payloadLength: Int): Int {
            if (payloadLength == 0) {
                return 1
            }
            return ceil(payloadLength.fdiv(Chunk.CHUNK_MAX_LENGHT)).toInt()
        }

        /**
         * Returns the slice [chunkNumber * CHUNK_MAX_LENGHT, min(next boundary, size)), so only
         * the last slice can be shorter; a chunk index past the data throws.
         */
        private fun extractChunkPayload(payload: ByteArray, chunkNumber: Int): ByteArray {
            val startIndex = chunkNumber * Chunk.CHUNK_MAX_LENGHT
            val endIndex = min((chunkNumber + 1) * Chunk.CHUNK_MAX_LENGHT, payload.size)

            if (startIndex >= payload.size) {
                throw RuntimeException("Invalid start index")
            }

            return payload.copyOfRange(startIndex, endIndex)
        }
    }

    /**
     * Replaced wholesale by encode but only appended to by addRawChunkPayload; nothing in this
     * class clears it, so chunks already held stay in front of newly received ones.
     */
    var chunks: Array<Chunk> = emptyArray()

    var payload: ByteArray = byteArrayOf()

    var packetNumber = 0

    var firstPacket: Boolean = false

    var lastPacket: Boolean = false

    var src: Byte = 0

    var dst: Byte = 1

    var srv: Byte = 0

    var opc: Byte = 0

    var decodeResult: DecodeResult = DecodeResult.NOT_DONE

    var encodeResult: EncodeResult = EncodeResult.NOT_DONE

    /**
     * Flags come from the position in the sequence: packetNumber 2 with packetCount 3 gives
     * lastPacket true and firstPacket false; 0 of 1 sets both.
     */
    private fun persistDecodedData(
        payload: ByteArray,
        packetNumber: Int = 0,
        packetCount: Int = 1,
        src: Byte = 0,
        dst: Byte = 1,
        srv: Byte,
        opc: Byte
    ) {
        this.payload = payload
        this.packetNumber = packetNumber
        this.firstPacket = packetNumber == 0
        this.lastPacket = (packetNumber + 1) == packetCount
        this.src = src
        this.dst = dst
        this.srv = srv
        this.opc = opc
    }

    private fun persistEncodedData(chunks: Array<Chunk>) {
        this.chunks = chunks
    }

    /**
     * Stores the header fields first, so they are updated even if COBS encoding later fails;
     * returns false only on a COBS failure.
     */
    fun encode(
        payload: ByteArray,
        packetNumber: Int = 0,
        packetCount: Int = 1,
        src: Byte = 0,
        dst: Byte = 1,
        srv: Byte,
        opc: Byte,
    ): Boolean {
        persistDecodedData(payload, packetNumber, packetCount, src, dst, srv, opc)

        // Generating raw package (not yet encoded)

        val rawData =
            ByteArray(payload.size + HEADER_LENGTH + CRC32_TRAILER_LENGHT + COBS_TRAILER_LENGHT)

        // Layout for a 3-byte payload: index 0 COBS header, 1–5 header fields, 6–8 payload, 9–12
        // CRC32, 13 COBS trailer, 14 bytes in all.
        rawData.indices.forEach { rawData[it] = 0 }

        // Preparing COBS by inserting a 0 at the beginning of the packet
        rawData[COBS_HEADER_ADDRESS] = 0

        // Setting control byte
        var ctrB = packetNumber.toByte() and 0b00111111
        // The packet number is masked to its low 6 bits so it cannot touch the flag bits; number
        // 65 is sent as 1.
        if (firstPacket) {
            ctrB = ctrB or 0x80.toByte()
        }

        if (lastPacket) {
            ctrB = ctrB or 0x40.toByte()
        }

        // A single packet numbered 0 of 1 gets control byte 0xC0, since both flags are set.
        rawData[CNT_HEADER_ADDRESS] = ctrB

        rawData[SRC_HEADER_ADDRESS] = src

        rawData[DST_HEADER_ADDRESS] = dst

        rawData[SRV_HEADER_ADDRESS] = srv

        rawData[OPC_HEADER_ADDRESS] = opc

        // Payload
        payload.copyInto(rawData, HEADER_LENGTH)

        // CRC32

        /**
         * The CRC32 is calculated from what follows the COBS header, i.e. from the counter byte
         * up to the end of the payload.
         */
        val crc32: ByteArray =
            Crc32.calculate(rawData.copyOfRange(CNT_HEADER_ADDRESS, rawData.size - COBS_TRAILER_LENGHT - CRC32_TRAILER_LENGHT))

        /**
         * Inserting CRC32 right after the payload.
         */
        crc32.copyInto(
            rawData, CRC32_TRAILER_1ST_ADDRESS + payload.size + HEADER_LENGTH, 0, CRC32_TRAILER_LENGHT
        )

        // COBS trailer
        rawData[rawData.size - COBS_TRAILER_LENGHT] = 0

        /**
         * XOR cipher of the raw data, leaving out the last two bytes.
         */
        val xored = XorCypher.encode(rawData, end = rawData.size - 3)

        // Reset the COBS header to 0 after ciphering
        xored[COBS_HEADER_ADDRESS] = 0

        // A null result stops here, leaving chunks as they were and encodeResult at FAILURE_COBS.
        val cobsEncoded = CobsCodec.encode(xored)

        if (cobsEncoded == null) {
            encodeResult = EncodeResult.FAILURE_COBS
            return false
        }

        /**
         * Split the COBS-encoded data into chunks of at most 20 bytes each.
         */
        val chunks = Array(chunksCount(cobsEncoded.size)) { Chunk() }

        // Each chunk encodes its own consecutive slice of the COBS output, in order.
        for (index in chunks.indices) {
            chunks[index].encode(extractChunkPayload(cobsEncoded, index))
        }

        persistEncodedData(chunks)
        encodeResult = EncodeResult.SUCCESS

        return true
    }

    /**
     * Returns NOT_DONE until the newest chunk marks the packet end; only then is the joined data
     * run through decode and its result returned.
     */
    fun addRawChunkPayload(rawData: ByteArray): ChainResult {
        val chunk = Chunk()

        chunk.decode(rawData)

        this.chunks = this.chunks.plus(chunk)

        return if (this.hasEnd()) {
            // Last chunk received, decode the whole packet
            this.decode(this.rawDataFromChunks())
        } else {
            ChainResult.NOT_DONE
        }
    }

    /**
     * Looks only at the most recent chunk, so a chunk flagged as the end finishes the packet
     * whatever came before it.
     */
    fun hasEnd(): Boolean {
        return if (this.chunks.isEmpty()) {
            false
        } else {
            this.chunks[this.chunks.size - 1].isPacketEnd()
        }
    }

    /**
     * Undoes encode in reverse: COBS, then XOR with the same end offset of size - 3, then the
     * CRC32 check, then header parsing; header fields and payload change only on success.
     */
    fun decode(rawData: ByteArray): ChainResult {
        val payloadLength = rawData.size - COBS_TRAILER_LENGHT - HEADER_LENGTH -
                CRC32_TRAILER_LENGHT
        // Input shorter than the 11 bytes of header and trailers cannot hold a packet and is
        // rejected before any decoding.
        if (payloadLength < 0) {
            decodeResult = DecodeResult.FAILURE_INVALID
            return ChainResult.FAILED
        }

        // Extract raw data by regenerating 0s removed by COBS
        val decoded = CobsCodec.decode(rawData)
        if (decoded == null) {
            decodeResult = DecodeResult.FAILURE_COBS
            return ChainResult.FAILED
        }

        // Reverse the XOR cipher applied while encoding
        val cypherDecoded = XorCypher.decode(decoded, end = decoded.size - 3)

        // Packet checksum verification
        val isValidCRC32 = Crc32.verify(
            cypherDecoded.copyOfRange(
                CNT_HEADER_ADDRESS,
                HEADER_LENGTH + payloadLength
            ),
            cypherDecoded.copyOfRange(
                HEADER_LENGTH + payloadLength,
                HEADER_LENGTH + payloadLength + CRC32_TRAILER_LENGHT
            )
        )

        // The logged values are the ones Crc32 itself keeps from its most recent calculation or
        // verification, so they describe this failed check only if nothing else used Crc32 in
        // between.
        if (!isValidCRC32) {
            Timber.v("Invalid message: decode failed on CRC32, missing match")

            val lastReceivedData = Crc32.getLastReceivedData()
            if (lastReceivedData != null) {
                Timber.v("Invalid message - CRC32 data: ${lastReceivedData.toStringHexValues()}")
            }

            val lastReceivedCrc32 = Crc32.getLastReceivedCrc32()
            if (lastReceivedCrc32 != null) {
                Timber.v("Invalid message - CRC32 received: ${lastReceivedCrc32.toStringHexValues()}")
            }

            val lastCalculatedCrc32 = Crc32.getLastCalculatedCrc32Value()
            if (lastCalculatedCrc32 != null) {
                Timber.v("Invalid message - CRC32 expected: ${lastCalculatedCrc32.toStringHexValues()}")
            }

            decodeResult = DecodeResult.FAILURE_CRC32
            return ChainResult.FAILED
        }

        // Header parsing
        packetNumber = cypherDecoded[CNT_HEADER_ADDRESS].toInt() and 0b00111111
        // toUnsignedByte keeps the shift from pulling in sign bits, so shifting by 7 and masking
        // with 1 isolates the first flag.
        firstPacket = (cypherDecoded[CNT_HEADER_ADDRESS].toUnsignedByte() shr CNT_INITIAL_BIT_ADDRESS and 1) == 1
        lastPacket = (cypherDecoded[CNT_HEADER_ADDRESS].toUnsignedByte() shr CNT_FINAL_BIT_ADDRESS and 1) == 1
        src = cypherDecoded[SRC_HEADER_ADDRESS]
        dst = cypherDecoded[DST_HEADER_ADDRESS]
        srv = cypherDecoded[SRV_HEADER_ADDRESS]
        opc = cypherDecoded[OPC_HEADER_ADDRESS]


        // The payload is the span between the 6-byte header and the CRC32.
        payload = cypherDecoded.copyOfRange(HEADER_LENGTH, HEADER_LENGTH + payloadLength)

        decodeResult = DecodeResult.SUCCESS


        return ChainResult.SUCCESS
    }

    /**
     * Gives the payload length, not the encoded or chunked size.
     */
    fun actualSize(): Int {
        return this.payload.size
    }

    /**
     * Joins the chunks in arrival order; each one's rawData is copied at the running offset, which
     * advances by that chunk's actualSize.
     */
    fun rawDataFromChunks(): ByteArray {
        var totalLength = 0
        this.chunks.forEach {
            totalLength += it.actualSize()
        }

        val rawData = ByteArray(totalLength)

        var offset = 0
        this.chunks.forEach {
            it.rawData.copyInto(rawData, offset)
            offset += it.actualSize()
        }

        return rawData
    }
}
