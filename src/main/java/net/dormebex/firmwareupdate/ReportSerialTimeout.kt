/*
 * Logs a serial request timeout and publishes a SerialTimeout status carrying the device
 * connection and firmware file.
 */
package net.dormebex.firmwareupdate

import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

internal suspend fun FirmwareUpdateService.reportSerialTimeout(
    deviceConnection: DeviceConnection,
    firmwareFile: FirmwareFile
) {
    Timber.d("Serial request timeout reached")
    setStatus(FirmwareUpdateService.Status.SerialTimeout(deviceConnection, firmwareFile))
}
