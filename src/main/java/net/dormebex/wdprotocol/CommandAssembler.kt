/*
 * Builds CommandRequest objects for application commands and bootloader commands by passing a
 * target value, an opcode from Message.Srv and a payload to CommandRequest.build. The builders
 * keep no state, can be called in any order, and only assemble requests without sending them. Most
 * application commands carry an empty payload, the setters carry one byte, and the bootloader
 * payloads start with a hardware id where the builder takes one.
 */
package net.dormebex.wdprotocol

import com.tallevio.kotlin.utils.math.asUIntByteArray
import net.dormebex.data.bootloader.Metadata
import net.dormebex.wdprotocol.models.CommandRequest
import net.dormebex.wdprotocol.models.Message

object CommandAssembler {

    /**
     * The first argument to CommandRequest.build is fixed at 2 for every request here except the
     * panel metadata request, which uses 1; the bootloader builders pass nodeId in the same
     * position.
     */
    object SrvIdApplication {
        fun buildAppDataRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_APPDATA,
            ByteArray(0)
        )

        fun buildMetadataDriveRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_METADATA_DRIVE,
            ByteArray(0)
        )

        fun buildMetadataPanelRequest() = CommandRequest.build(
            1,
            Message.Srv.SrvIdApplication.Opc.REQ_METADATA_PANEL,
            ByteArray(0)
        )

        fun buildConfDataRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_CONF_DATA,
            ByteArray(0)
        )

        fun buildIncTracLevelRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_INC_TRAC_LEVEL,
            ByteArray(0)
        )

        fun buildDecTracLevelRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_DEC_TRAC_LEVEL,
            ByteArray(0)
        )

        fun buildToggleTracLockRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_TGL_TRAC_LOCK,
            ByteArray(0)
        )

        /**
         * Only the low 8 bits of tracLimit are sent, because toByte truncates rather than clamps:
         * 200 becomes 0xC8 (-56 when read as signed), and 300 wraps to 44.
         */
        fun buildSetTracLimit(tracLimit: Int): CommandRequest {
            val payload = byteArrayOf(tracLimit.toByte())
            return CommandRequest.build(
                2,
                Message.Srv.SrvIdApplication.Opc.REQ_OPC_SET_TRAC_LIMIT,
                payload
            )
        }

        fun buildIncWeldLevelRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_INC_WELD_LVL,
            ByteArray(0)
        )

        fun buildDecWeldLevelRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_DEC_WELD_LVL,
            ByteArray(0)
        )

        fun buildToggleWeldLockRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_TGL_WELD_LOCK,
            ByteArray(0)
        )

        /**
         * Same one-byte truncation as buildSetTracLimit, so weldLimit must fit in a single byte to
         * arrive unchanged.
         */
        fun buildSetWeldLimit(weldLimit: Int): CommandRequest {
            val payload = byteArrayOf(weldLimit.toByte())
            return CommandRequest.build(
                2,
                Message.Srv.SrvIdApplication.Opc.REQ_OPC_SET_WELD_LIMIT,
                payload
            )
        }

        fun buildToggleSysLockRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_TGL_SYS_LOCK,
            ByteArray(0)
        )

        fun buildToggleSoftModeRequest() = CommandRequest.build(
            2,
            Message.Srv.SrvIdApplication.Opc.REQ_OPC_TGL_SOFT_MODE,
            ByteArray(0)
        )

        fun buildSetSysModeRequest(sysMode: Int): CommandRequest {
            return CommandRequest.build(
                2,
                Message.Srv.SrvIdApplication.Opc.REQ_OPC_SET_SYS_MODE,
                byteArrayOf(sysMode.toByte())
            )
        }

        /**
         * counterId is sent as a single byte, so a value above 255 wraps the same way as the limit
         * setters.
         */
        fun buildResetCycleCountRequest(counterId: Int): CommandRequest =
            CommandRequest.build(
                2,
                Message.Srv.SrvIdApplication.Opc.REQ_OPC_RESET_CYCLE_CNT,
                byteArrayOf(counterId.toByte())
            )

    }

    /**
     * Every builder here takes the target nodeId from the caller instead of a fixed value.
     */
    object SrvIdBootloader {
        fun buildPingRequest(nodeId: Byte, hardwareId: Byte): CommandRequest =
            CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_PING,
                byteArrayOf(hardwareId)
            )

        fun buildSerialRequest(nodeId: Byte): CommandRequest =
            CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_SERIAL,
                ByteArray(0)
            )

        fun buildMetadataRequest(nodeId: Byte, hardwareId: Byte): CommandRequest =
            CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_METADATA,
                byteArrayOf(hardwareId)
            )

        /**
         * The 69-byte buffer holds the hardware id at byte 0, the raw application metadata from
         * byte 1, and the image size from byte 65. A metadata array of 65 to 68 bytes would have
         * its tail overwritten by the size. copyInto throws IndexOutOfBoundsException when a
         * source does not fit between its offset and the end of the buffer.
         */
        fun buildUploadStartRequest(nodeId: Byte, applicationMetadata: Metadata, imageSize: Long): CommandRequest {
            val messageBuffer = ByteArray(69)
            messageBuffer[0] = applicationMetadata.hardwareId
            applicationMetadata.rawApplicationMetadata.copyInto(messageBuffer, 1)
            imageSize.asUIntByteArray().copyInto(messageBuffer, 65)
            return CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_UPLOAD_START,
                messageBuffer
            )
        }

        fun buildUploadSetupRequest(nodeId: Byte, hardwareId: Byte): CommandRequest =
            CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_UPLOAD_SETUP,
                byteArrayOf(hardwareId)
            )

        /**
         * Uses an RES opcode rather than a REQ one. The payload is the hardware id followed by the
         * data, so 16 bytes of data give a 17-byte payload, and an empty array sends the id alone.
         */
        fun buildUploadGetDataResponse(nodeId: Byte, hardwareId: Byte, data: ByteArray): CommandRequest {
            val messageBuffer = ByteArray(1 + data.size)
            messageBuffer[0] = hardwareId
            data.copyInto(messageBuffer, 1)
            return CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.RES_UPLOAD_GET_DATA,
                messageBuffer
            )
        }

        fun buildHardwareIdRequest(nodeId: Byte): CommandRequest =
            CommandRequest.build(
                nodeId,
                Message.Srv.SrvIdBootloader.Opc.REQ_HARDWARE_ID,
                ByteArray(0)
            )
    }
}
