/*
 * Logs an upload start request timeout and publishes an UploadStartTimeout status carrying the
 * device connection and firmware file.
 */
package net.dormebex.firmwareupdate

import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

internal suspend fun FirmwareUpdateService.reportUploadStartTimeout(
    deviceConnection: DeviceConnection,
    firmwareFile: FirmwareFile
) {
    Timber.d("Upload start request timeout reached")
    setStatus(FirmwareUpdateService.Status.UploadStartTimeout(deviceConnection, firmwareFile))
}
