/*
 * Logs an upload setup request timeout and publishes an UploadSetupTimeout status carrying the
 * device connection and firmware file.
 */
package net.dormebex.firmwareupdate

import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

internal suspend fun FirmwareUpdateService.reportUploadSetupTimeout(
    deviceConnection: DeviceConnection,
    firmwareFile: FirmwareFile
) {
    Timber.d("Upload setup request timeout reached")
    setStatus(FirmwareUpdateService.Status.UploadSetupTimeout(deviceConnection, firmwareFile))
}
