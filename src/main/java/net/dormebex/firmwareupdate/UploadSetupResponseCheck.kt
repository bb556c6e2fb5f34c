package net.dormebex.firmwareupdate

import net.dormebex.BleCommunicationManager.SendCommandResult

/**
 * Returns true for a null response or for one whose opcode byte equals 0x85. Any other opcode
 * returns false.
 */
internal object UploadSetupResponseCheck : (SendCommandResult.ResponseAvailable?) -> Boolean {
    override fun invoke(responseOrNull: SendCommandResult.ResponseAvailable?): Boolean {
        return when (responseOrNull) {
            null -> true
            else -> responseOrNull.message.opc == (0x85).toByte()
        }
    }
}
