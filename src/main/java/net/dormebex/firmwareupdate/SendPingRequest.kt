/*
 * Sends one bootloader ping, built from the node and hardware ids, through the BLE manager
 * singleton and suspends for the reply; PingResponseCheck counts a null result as no answer.
 */
package net.dormebex.firmwareupdate

import net.dormebex.BleCommunicationManager
import net.dormebex.BleCommunicationManager.SendCommandResult
import net.dormebex.wdprotocol.CommandAssembler.SrvIdBootloader
import net.dormebex.wdprotocol.DeviceConnection

internal suspend fun sendPingRequest(
    attempt: Int, deviceConnection: DeviceConnection, nodeId: Byte, hardwareId: Byte
)
        : SendCommandResult.ResponseAvailable? {

    return BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
        deviceConnection = deviceConnection,
        commandRequest = SrvIdBootloader.buildPingRequest(
            nodeId = nodeId,
            hardwareId = hardwareId
        ),
        onCommandExpired = { logPingExpired(attempt) }
    )
}
