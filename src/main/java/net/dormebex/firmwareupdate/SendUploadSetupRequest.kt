/*
 * Logs the attempt number, then sends one bootloader upload-setup request for the given node and
 * hardware ids and suspends for the device's nullable reply. UploadSetupResponseCheck, unlike
 * PingResponseCheck, returns true for a null reply.
 */
package net.dormebex.firmwareupdate

import net.dormebex.BleCommunicationManager
import net.dormebex.BleCommunicationManager.SendCommandResult
import net.dormebex.wdprotocol.CommandAssembler.SrvIdBootloader
import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

internal suspend fun FirmwareUpdateService.sendUploadSetupRequest(
    attempt: Int,
    deviceConnection: DeviceConnection,
    nodeId: Byte,
    hardwareId: Byte,
    firmwareFile: FirmwareFile
): SendCommandResult.ResponseAvailable? {
    Timber.d("#$attempt try to send REQ_UPLOAD_SETUP")
    return BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
        deviceConnection = deviceConnection,
        commandRequest = SrvIdBootloader.buildUploadSetupRequest(
            nodeId = nodeId,
            hardwareId = hardwareId
        ),
        onCommandExpired = { reportUploadSetupTimeout(deviceConnection, firmwareFile) }
    )
}
