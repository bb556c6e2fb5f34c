/*
 * Decides whether a ping got an answer, by checking only that a response object is present.
 */
package net.dormebex.firmwareupdate

import net.dormebex.BleCommunicationManager.SendCommandResult

internal object PingResponseCheck : (SendCommandResult.ResponseAvailable?) -> Boolean {
    override fun invoke(responseOrNull: SendCommandResult.ResponseAvailable?): Boolean {
        return responseOrNull != null
    }
}
