/*
 * Logs a metadata request timeout and publishes a MetadataTimeout status carrying the device
 * connection and firmware file.
 */
package net.dormebex.firmwareupdate

import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

internal suspend fun FirmwareUpdateService.reportMetadataTimeout(
    deviceConnection: DeviceConnection,
    firmwareFile: FirmwareFile
) {
    Timber.d("Metadata request timeout reached")
    setStatus(FirmwareUpdateService.Status.MetadataTimeout(deviceConnection, firmwareFile))
}
