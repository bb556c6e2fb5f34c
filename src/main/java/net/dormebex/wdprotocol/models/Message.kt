package net.dormebex.wdprotocol.models

import kotlin.math.min
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdApplication.Opc as AppOpc
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdBootloader.Opc as BootOpc

/**
 * A wd protocol message: its payload split into Packets of at most [Packet.PAYLOAD_MAX_LENGTH]
 * bytes, numbered from 0, all carrying the same srv and opc.
 */
class Message {
    var packets: List<Packet> = emptyList()
        private set

    var srv: Byte = 0
        private set

    var opc: Byte = 0
        private set

    /**
     * The packets' payloads joined in packet order.
     */
    val payload: ByteArray
        get() = packets.fold(byteArrayOf()) { joined, packet -> joined + packet.payload }

    // The packet being received, null when the next chunk starts a new one
    private var receivingPacket: Packet? = null

    fun encode(data: ByteArray, dst: Byte, srv: Byte, opc: Byte) {
        this.srv = srv
        this.opc = opc
        // An empty payload still gives one packet
        val packetCount = maxOf(1, (data.size + Packet.PAYLOAD_MAX_LENGTH - 1) / Packet.PAYLOAD_MAX_LENGTH)
        packets = List(packetCount) { index ->
            Packet().also {
                it.encode(
                    payload = data.copyOfRange(index * Packet.PAYLOAD_MAX_LENGTH, min((index + 1) * Packet.PAYLOAD_MAX_LENGTH, data.size)),
                    packetNumber = index,
                    packetCount = packetCount,
                    dst = dst,
                    srv = srv,
                    opc = opc
                )
            }
        }
    }

    /**
     * Feeds one received chunk to the packet being received. SUCCESS once the last packet is
     * complete, FAILED when a packet fails to decode, NOT_DONE otherwise.
     */
    fun addRawChunkPayload(rawData: ByteArray): ChainResult {
        val packet = receivingPacket ?: Packet().also {
            receivingPacket = it
            packets = packets + it
        }
        return when (packet.addRawChunkPayload(rawData)) {
            ChainResult.NOT_DONE -> ChainResult.NOT_DONE
            ChainResult.FAILED -> ChainResult.FAILED
            ChainResult.SUCCESS -> {
                receivingPacket = null
                if (packets.size == 1) {
                    srv = packet.srv
                    opc = packet.opc
                }
                if (packet.lastPacket) ChainResult.SUCCESS else ChainResult.NOT_DONE
            }
        }
    }

    /**
     * A packet is invalid when it did not decode, is out of sequence, or belongs to another srv or
     * opc than the first one.
     */
    fun hasInvalidPackets(): Boolean = packets.withIndex().any { (index, packet) ->
        packet.decodeResult != Packet.DecodeResult.SUCCESS || packet.packetNumber != index % 64 ||
            packet.firstPacket != (index == 0) || packet.srv != srv || packet.opc != opc
    }

    object Srv {
        object SrvIdApplication {
            const val srv: Byte = 0x01

            enum class Opc(val srv: Byte, val opc: Byte, val timeout: Long) {
                REQ_APPDATA(SrvIdApplication.srv, 0x01, 1000),
                REQ_CONF_DATA(SrvIdApplication.srv, 0x02, 1000),
                REQ_METADATA_DRIVE(SrvIdApplication.srv, 0x03, 1000),
                REQ_METADATA_PANEL(SrvIdApplication.srv, 0x04, 1000),
                REQ_INC_TRAC_LEVEL(SrvIdApplication.srv, 0x10, 1000),
                REQ_DEC_TRAC_LEVEL(SrvIdApplication.srv, 0x11, 1000),
                REQ_OPC_TGL_TRAC_LOCK(SrvIdApplication.srv, 0x12, 1000),
                REQ_OPC_SET_TRAC_LIMIT(SrvIdApplication.srv, 0x13, 1000),
                REQ_OPC_INC_WELD_LVL(SrvIdApplication.srv, 0x14, 1000),
                REQ_OPC_DEC_WELD_LVL(SrvIdApplication.srv, 0x15, 1000),
                REQ_OPC_TGL_WELD_LOCK(SrvIdApplication.srv, 0x16, 1000),
                REQ_OPC_SET_WELD_LIMIT(SrvIdApplication.srv, 0x17, 1000),
                REQ_OPC_TGL_SYS_LOCK(SrvIdApplication.srv, 0x18, 1000),
                REQ_OPC_TGL_SOFT_MODE(SrvIdApplication.srv, 0x19, 1000),
                REQ_OPC_SET_SYS_MODE(SrvIdApplication.srv, 0x1A, 1000),
                REQ_OPC_RESET_CYCLE_CNT(SrvIdApplication.srv, 0x1B, 1000),
                RES_APPDATA(SrvIdApplication.srv, 0x81.toByte(), 0),
                RES_CONF_DATA(SrvIdApplication.srv, 0x82.toByte(), 0),
                RES_METADATA_DRIVE(SrvIdApplication.srv, 0x83.toByte(), 0),
                RES_METADATA_PANEL(SrvIdApplication.srv, 0x84.toByte(), 0),
            }
        }

        object SrvIdBootloader {
            const val srv: Byte = 0x02

            enum class Opc(val srv: Byte, val opc: Byte, val timeout: Long) {
                REQ_PING(SrvIdBootloader.srv, 0x01, 1000),
                REQ_SERIAL(SrvIdBootloader.srv, 0x02, 2000),
                REQ_METADATA(SrvIdBootloader.srv, 0x03, 2000),
                REQ_UPLOAD_START(SrvIdBootloader.srv, 0x04, 5000),
                REQ_UPLOAD_SETUP(SrvIdBootloader.srv, 0x05, 2000),
                RES_UPLOAD_GET_DATA(SrvIdBootloader.srv, 0x06, 2000),
                REQ_HARDWARE_ID(SrvIdBootloader.srv, 0x07, 1000),
                RES_PING(SrvIdBootloader.srv, 0x81.toByte(), 0),
                RES_SERIAL(SrvIdBootloader.srv, 0x82.toByte(), 0),
                RES_METADATA(SrvIdBootloader.srv, 0x83.toByte(), 0),
                RES_UPLOAD_START(SrvIdBootloader.srv, 0x84.toByte(), 0),
                // Sent by the machine: it asks for the next piece of the image
                REQ_UPLOAD_GET_DATA(SrvIdBootloader.srv, 0x85.toByte(), 0),
                // The machine is not ready for the upload yet: the setup is to be sent again
                RES_UPLOAD_SETUP(SrvIdBootloader.srv, 0x86.toByte(), 0),
                RES_HARDWARE_ID(SrvIdBootloader.srv, 0x87.toByte(), 0),
            }
        }
    }

    companion object {
        private val APPLICATION_RESPONSES = mapOf(
            AppOpc.REQ_APPDATA to listOf(AppOpc.RES_APPDATA),
            AppOpc.REQ_CONF_DATA to listOf(AppOpc.RES_CONF_DATA),
            AppOpc.REQ_METADATA_DRIVE to listOf(AppOpc.RES_METADATA_DRIVE),
            AppOpc.REQ_METADATA_PANEL to listOf(AppOpc.RES_METADATA_PANEL),
        )

        private val BOOTLOADER_RESPONSES = mapOf(
            BootOpc.REQ_PING to listOf(BootOpc.RES_PING),
            BootOpc.REQ_SERIAL to listOf(BootOpc.RES_SERIAL),
            BootOpc.REQ_METADATA to listOf(BootOpc.RES_METADATA),
            BootOpc.REQ_UPLOAD_START to listOf(BootOpc.RES_UPLOAD_START),
            BootOpc.REQ_UPLOAD_SETUP to listOf(BootOpc.REQ_UPLOAD_GET_DATA, BootOpc.RES_UPLOAD_SETUP),
            BootOpc.RES_UPLOAD_GET_DATA to listOf(BootOpc.REQ_UPLOAD_GET_DATA),
            BootOpc.REQ_HARDWARE_ID to listOf(BootOpc.RES_HARDWARE_ID),
        )

        /**
         * The opcodes that answer the request (srv, opc); null when no answer is expected.
         */
        fun getResponseOpcs(srv: Byte, opc: Byte): List<Byte>? = when (srv) {
            Srv.SrvIdApplication.srv -> APPLICATION_RESPONSES.entries.find { it.key.opc == opc }?.value?.map { it.opc }
            Srv.SrvIdBootloader.srv -> BOOTLOADER_RESPONSES.entries.find { it.key.opc == opc }?.value?.map { it.opc }
            else -> null
        }
    }
}
