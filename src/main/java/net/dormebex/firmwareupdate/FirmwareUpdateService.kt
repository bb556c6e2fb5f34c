/*
 * Downloads each requested firmware image, parses it and uploads it to a device's bootloader over
 * BLE, reporting every step as a Status on a shared flow. A client binds, takes the service from
 * FirmwareUpdateBinder, collects statusFlow and calls startUpdate with Arguments. startUpdate
 * binds to the BLE service and runs doFirmwareUpdate for each firmware in list order. It then
 * stops accepting bootloader commands, unbinds and emits Completed. Each doFirmwareUpdate runs a
 * fixed chain of steps (download, parse, connection check, ping, serial, metadata, upload start,
 * upload setup, then a chunk loop driven by the device), and any failed step emits its own status
 * and returns early.
 */
package net.dormebex.firmwareupdate

import android.content.Context
import android.content.Intent
import android.os.Binder
import android.os.IBinder
import android.os.Parcel
import android.os.Parcelable

import androidx.lifecycle.coroutineScope

import com.tallevio.kotlin.utils.toStringHexValues

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

import net.dormebex.BleCommunicationManager
import net.dormebex.data.bootloader.Metadata
import net.dormebex.data.bootloader.UploadGetData
import net.dormebex.data.repository.DataRepository
import net.dormebex.data.repository.model.FirmwareVersionModel
import net.dormebex.data.repository.resource.Status as Status_Resource
import net.dormebex.firmwareupdate.utils.Utils
import net.dormebex.service.BleBoundService
import net.dormebex.wdprotocol.CommandAssembler
import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.models.Message

import timber.log.Timber

class FirmwareUpdateService: BleBoundService() {

    /**
     * Parcel layout is the connection, then the firmware count, then each firmware;
     * createFromParcel must read in exactly this order or the fields shift.
     */
    data class Arguments(
        val deviceConnection: DeviceConnection,
        val firmwareToUpdate: List<FirmwareVersionModel>
    ): Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        /**
         * The count is written before the entries so the reader knows how many to read, e.g. two
         * firmwares give connection, 2, fw1, fw2.
         */
        override fun writeToParcel(out: Parcel, flags: Int) {
            out.writeParcelable(deviceConnection, flags)
            out.writeInt(firmwareToUpdate.size)
            firmwareToUpdate.forEach {
                out.writeParcelable(it, flags)
            }
        }

        /**
         * Parcelable requires a static CREATOR field, which a companion object named CREATOR
         * provides.
         */
        companion object CREATOR : Parcelable.Creator<Arguments> {
            override fun createFromParcel(parcel: Parcel): Arguments {
                // The !! makes a missing connection or firmware entry throw instead of producing a
                // partial Arguments.
                val deviceConnection: DeviceConnection = parcel.readParcelable(Arguments::class.java.classLoader)!!
                val firmwareCount: Int = parcel.readInt()
                val firmwareList: ArrayList<FirmwareVersionModel> = arrayListOf()
                (0 until firmwareCount).forEach { _ ->
                    firmwareList.add(parcel.readParcelable(Arguments::class.java.classLoader)!!)
                }
                return Arguments(
                    deviceConnection = deviceConnection,
                    firmwareToUpdate = firmwareList
                )
            }

            override fun newArray(size: Int): Array<Arguments?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * The binder hands out the service instance itself, so callers use its methods directly rather
     * than through IPC.
     */
    class FirmwareUpdateBinder(val service: FirmwareUpdateService): Binder()

    /**
     * One binder instance is returned for every bind.
     */
    private val binder = FirmwareUpdateBinder(this)

    /**
     * The base class's bind handling runs first; this service's binder is returned afterwards.
     */
    override fun onBind(intent: Intent): IBinder {
        super.onBind(intent)
        return binder
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // START_NOT_STICKY stops the system from recreating the service after it is killed, so an
        // interrupted update is not resumed.
        return START_NOT_STICKY
    }

    /**
     * replay = 1 gives a new collector the latest status at once. With one extra buffer slot and
     * DROP_OLDEST, emit never suspends, so a slow collector may miss intermediate statuses but
     * always sees the newest one.
     */
    private val _statusFlow = MutableSharedFlow<Status>(
        replay = 1,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )

    val statusFlow: SharedFlow<Status> = _statusFlow

    /**
     * Never suspends in practice, because the flow drops the oldest buffered value instead of
     * waiting.
     */
    suspend fun setStatus(value: Status) {
        _statusFlow.emit(value)
    }

    /**
     * Each call launches its own coroutine in the service's lifecycle scope, so the work is
     * cancelled when the service is destroyed.
     */
    fun startUpdate(arguments: Arguments) {
        lifecycle.coroutineScope.launch {
            // The BLE binding must exist before any BleCommunicationManager call in the update
            // steps.
            bindToBleService()
            startWorking(arguments.deviceConnection, arguments.firmwareToUpdate)
            // Runs once after the whole list. doFirmwareUpdate reports failures by returning
            // rather than throwing, so this cleanup is reached even when items fail.
            BleCommunicationManager.getInstance().removeSrvAcceptingCommands(arguments.deviceConnection, Message.Srv.SrvIdBootloader.srv)
            unbindFromBleService()
            delay(1000)
            // Completed is emitted after every run, including runs where items failed, so
            // collectors need the earlier statuses to know the outcome.
            setStatus(Status.Completed(arguments.deviceConnection))
        }
    }

    /*
     * +---------------------------------------------------+
     * | START FIRMWARE UPDATE COORDINATOR                 |
     * +---------------------------------------------------+
     */

    private suspend fun startWorking(
        deviceConnection: DeviceConnection,
        firmwareToUpdate: List<FirmwareVersionModel>
    ) {
        // Items run one after another, and a failed item does not stop the ones after it.
        firmwareToUpdate.forEach {
            doFirmwareUpdate(deviceConnection, it)
        }
    }

    private suspend fun doFirmwareUpdate(
        deviceConnection: DeviceConnection,
        firmwareToUpdate: FirmwareVersionModel
    ){
        /*
         * +---------------------------------------------------+
         * | DOWNLOAD FIRMWARE                                 |
         * +---------------------------------------------------+
         */

        setStatus(Status.DownloadStarting(deviceConnection, firmwareToUpdate))

        // The file is looked up by the requested version's nodeId, hardwareId and build.
        val downloadResource = DataRepository.getInstance().getFirmwareFile(
            firmwareToUpdate.nodeId,
            firmwareToUpdate.hardwareId,
            firmwareToUpdate.build
        )
        // Any resource status other than SUCCESS ends this item.
        if (downloadResource.status != Status_Resource.SUCCESS) {
            setStatus(Status.DownloadFailed(deviceConnection, firmwareToUpdate))
            return
        }

        /*
         * +---------------------------------------------------+
         * | PARSE FIRMWARE                                    |
         * +---------------------------------------------------+
         */
        val firmwareFile = downloadResource.data?.let { FirmwareFile.parse(it) } ?: run {
            // Reached both when the download carried no data and when FirmwareFile.parse gave
            // null.
            setStatus(Status.DownloadParsingFailed(deviceConnection, firmwareToUpdate))
            return
        }

        // From here on, commands address the node and hardware declared inside the parsed image,
        // not the ids of the requested FirmwareVersionModel.
        val nodeId = firmwareFile.applicationMetadata.nodeId
        val hardwareId = firmwareFile.applicationMetadata.hardwareId

        /*
         * +---------------------------------------------------+
         * | UPLOAD FIRMWARE                                   |
         * +---------------------------------------------------+
         */

        setStatus(Status.UploadStarting(deviceConnection, firmwareFile))

        /*
         * Here the connection is verified in order to proceed with the firmware upload.
         */
        if (!ensureConnectedOrFalse(deviceConnection)) {
            Timber.d("Not connected on procedure start")
            setStatus(Status.ConnectionFailed(deviceConnection, firmwareFile))
            return
        }

        // The bootloader service is registered so its messages are accepted. It is removed only in
        // startUpdate, after all items.
        BleCommunicationManager.getInstance().setSrvAcceptingCommands(deviceConnection, Message.Srv.SrvIdBootloader.srv)

        // Two-second pause between registering the bootloader service and the first ping.
        delay(2000)

        /*
         * 1/5 - Ping the bootloader
         *
         * The ping is repeated until a response passes the check; without one the update stops.
         */
        Utils
            .repeatIf(
                MAX_PING_RETRIES,
                repeat = {
                    sendPingRequest(it, deviceConnection, nodeId, hardwareId)
                },
                repeatStopCondition = PingResponseCheck
            ) ?: run {
            // A null result from Utils.repeatIf means no ping response passed PingResponseCheck
            // within MAX_PING_RETRIES tries.
            Timber.d("Ping timeout reached")
            setStatus(Status.PingTimeout(deviceConnection, firmwareFile))
            return
        }

        /*
         * 2/5 - Get serial number
         */
        setStatus(Status.RequestSerial(deviceConnection, firmwareFile))
        // A null response ends the item here without a status of its own. Any report for the
        // expiry comes from the onCommandExpired callback.
        val serialResult = BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
            deviceConnection = deviceConnection,
            commandRequest = CommandAssembler.SrvIdBootloader.buildSerialRequest(nodeId),
            onCommandExpired = { reportSerialTimeout(deviceConnection, firmwareFile) }
        ) ?: return

        /*
         * 3/5 - Request metadata
         */
        setStatus(Status.RequestMetadata(deviceConnection, firmwareFile))
        val metadata = BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
            deviceConnection = deviceConnection,
            commandRequest = CommandAssembler.SrvIdBootloader.buildMetadataRequest(nodeId, hardwareId),
            onCommandExpired = { reportMetadataTimeout(deviceConnection, firmwareFile) }
        ) ?: return

        // A reply that Metadata.parse rejects ends the item, and its payload is logged in hex for
        // diagnosis.
        val receivedMetadata = Metadata.parse(metadata.message)
        if (receivedMetadata == null) {
            Timber.d("Invalid metadata received: ${metadata.message.payload.toStringHexValues()}")
            setStatus(Status.MetadataInvalid(deviceConnection, firmwareFile))
            return
        }

        // This stops an image built for other hardware from being uploaded, e.g. an image for
        // hardware 3 on a device reporting 5 gives MetadataMismatch.
        if (hardwareId != receivedMetadata.hardwareId) {
            Timber.d("Peripheral hardwareId is not as expected, expected: ${hardwareId.toInt()} - received ${receivedMetadata.hardwareId.toInt()}")
            setStatus(Status.MetadataMismatch(deviceConnection, firmwareFile))
            return
        }

        /*
         * 4/5 - Upload start
         */
        setStatus(Status.RequestUploadStart(deviceConnection, firmwareFile))
        // The start request carries the node id, a Metadata built from the image's hardware id and
        // raw application metadata, and the image length in bytes.
        val uploadStartResult = BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
            deviceConnection = deviceConnection,
            commandRequest = CommandAssembler.SrvIdBootloader.buildUploadStartRequest(
                nodeId,
                Metadata(hardwareId, firmwareFile.applicationMetadata.rawApplicationMetadata),
                firmwareFile.firmware.size.toLong()
            ),
            onCommandExpired = { reportUploadStartTimeout(deviceConnection, firmwareFile) }
        ) ?: return

        /*
         * 5/5 - Upload data
         */

        setStatus(Status.RequestUploadSetup(deviceConnection, firmwareFile))

        // Unlike the ping, no retry count is passed here. A null result ends the item with no
        // status set at this point.
        val uploadDataResult = Utils.repeatIf(
            repeat = {
                sendUploadSetupRequest(
                    it, deviceConnection,
                    nodeId,
                    hardwareId, firmwareFile
                )
            },
            repeatStopCondition = UploadSetupResponseCheck
        ) ?: return

        // The setup reply has the same shape as every chunk reply: it names the offset and maximum
        // length the device wants next, a progress percentage and a done flag.
        var uploadGetData: UploadGetData? = UploadGetData.parse(uploadDataResult.message)
        if (uploadGetData == null) {
            Timber.d("Firmware chunks upload invalid response received: $uploadDataResult")
            setStatus(Status.UploadingDataError(deviceConnection, firmwareFile))
            return
        }

        setStatus(Status.UploadingData(deviceConnection, firmwareFile, uploadGetData.progressPercentage))

        // The device drives the loop, since each reply chooses the next chunk, and the loop ends
        // only when done is 1. The !! below holds because every null parse returns before the loop
        // repeats.
        while (uploadGetData?.done != 1) {
            val chunkResult = sendNextFirmwareChunk(
                deviceConnection,
                firmwareFile,
                nodeId,
                hardwareId,
                uploadGetData!!
            ) ?: run {
                Timber.d("Firmware chunks upload timeout")
                setStatus(Status.UploadingDataError(deviceConnection, firmwareFile))
                return
            }
            // A chunk reply that does not parse ends the item even partway through the upload.
            uploadGetData = UploadGetData.parse(chunkResult.message)
            if (uploadGetData == null) {
                Timber.d("Firmware chunks upload invalid response received: $chunkResult")
                setStatus(Status.UploadingDataError(deviceConnection, firmwareFile))
                return
            } else {
                setStatus(Status.UploadingData(deviceConnection, firmwareFile, uploadGetData.progressPercentage))
            }
        }
        Timber.d("Firmware chunks upload completed!")

        // Success is reported before the reconnect wait, so it does not depend on the device
        // coming back.
        setStatus(Status.UploadingDataSuccess(deviceConnection, firmwareFile))

        // Waiting for the BLE to reconnect
        Timber.d("Waiting 500ms")
        // After the upload the device link is dropped and re-established. The result is only
        // logged, and a missing connection is caught by the next item's connection check.
        delay(500)
        Timber.d("Waiting BLE reconnect")
        val connected = BleCommunicationManager.getInstance().disconnectAndWaitReconnect(
            deviceConnection,
            5000
        )
        Timber.d("BLE device connected: $connected")
    }

    private suspend fun sendNextFirmwareChunk(
        deviceConnection: DeviceConnection,
        firmwareFile: FirmwareFile,
        nodeId: Byte,
        hardwareId: Byte,
        uploadGetData: UploadGetData
    ): BleCommunicationManager.SendCommandResult.ResponseAvailable? {
        // The requested window is clamped to the image. With a 1000-byte image, offset 896 and
        // maxLength 256, the end 1152 is cut to 1000 and the last 104 bytes are sent. An offset of
        // 1200 is clamped to start 999, which sends only the final byte.
        val firmwareDataChunk = firmwareFile.firmware.copyOfRange(
            uploadGetData.offset.toInt().coerceAtMost(firmwareFile.firmware.size - 1),
            (uploadGetData.offset + uploadGetData.maxLength).toInt().coerceAtMost(firmwareFile.firmware.size)
        )
        // Gives null when no response arrives, and the caller treats that as a chunk upload
        // timeout.
        return BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
            deviceConnection = deviceConnection,
            commandRequest = CommandAssembler.SrvIdBootloader.buildUploadGetDataResponse(
                nodeId, hardwareId, firmwareDataChunk
            ),
            onCommandExpired = { reportUploadDataTimeout() }
        )
    }

    /**
     * True only when BleCommunicationManager reports the device connected; the caller aborts the
     * item on false.
     */
    private suspend fun ensureConnectedOrFalse(
        deviceConnection: DeviceConnection
    ): Boolean {
        return BleCommunicationManager.getInstance().waitIsConnected(deviceConnection)
    }

    /**
     * Every status carries the device connection so collectors can tell which device it concerns.
     * UploadStarting takes a firmwareFile but does not keep it as a property, so collectors cannot
     * read it from that status.
     */
    sealed class Status(val deviceConnection: DeviceConnection) {
        class Completed(deviceConnection: DeviceConnection): Status(deviceConnection)

        class DownloadStarting(
            deviceConnection: DeviceConnection,
            val firmwareToUpdate: FirmwareVersionModel
        ): Status(deviceConnection)
        class DownloadFailed(
            deviceConnection: DeviceConnection,
            val firmwareToUpdate: FirmwareVersionModel,
        ): Status(deviceConnection)
        class DownloadParsingFailed(
            deviceConnection: DeviceConnection,
            val firmwareToUpdate: FirmwareVersionModel,
        ): Status(deviceConnection)
        class UploadStarting(
            deviceConnection: DeviceConnection,
            firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        class ConnectionFailed(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        class PingTimeout(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)

        class RequestSerial(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)

        class SerialTimeout(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)

        class RequestMetadata(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        class MetadataTimeout(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        class MetadataInvalid(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        class MetadataMismatch(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        
        class RequestUploadStart(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
        
        class UploadStartTimeout(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)    

        class RequestUploadSetup(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile
        ): Status(deviceConnection)

        class UploadSetupTimeout(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile
        ): Status(deviceConnection)

        /**
         * progressPercentage is copied from the device's latest UploadGetData reply.
         */
        class UploadingData(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
            val progressPercentage: Int
        ): Status(deviceConnection)

        class UploadingDataError(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)

        class UploadingDataSuccess(
            deviceConnection: DeviceConnection,
            val firmwareFile: FirmwareFile,
        ): Status(deviceConnection)
    }
    companion object {
        /**
         * Maximum number of tries given to the bootloader ping.
         */
        private const val MAX_PING_RETRIES = 45

        /**
         * Explicit intent for starting or binding this service from any context.
         */
        fun getIntent(
            context: Context
        ) = Intent(context, FirmwareUpdateService::class.java)

    }

    /**
     * Automatic binding on create is turned off, because startUpdate binds to the BLE service
     * explicitly with bindToBleService.
     */
    override fun shouldAutomaticallyBindOnCreate(): Boolean {
        return false
    }
}
