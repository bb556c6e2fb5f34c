package net.dormebex.firmwareupdate

import net.dormebex.BleCommunicationManager.SendCommandResult
import net.dormebex.wdprotocol.models.Message

/**
 * Returns true for a null response or for the machine's request for data (REQ_UPLOAD_GET_DATA,
 * 0x85). Any other opcode returns false.
 */
internal object UploadSetupResponseCheck : (SendCommandResult.ResponseAvailable?) -> Boolean {
    override fun invoke(responseOrNull: SendCommandResult.ResponseAvailable?): Boolean {
        return when (responseOrNull) {
            null -> true
            else -> responseOrNull.message.opc == Message.Srv.SrvIdBootloader.Opc.REQ_UPLOAD_GET_DATA.opc
        }
    }
}
