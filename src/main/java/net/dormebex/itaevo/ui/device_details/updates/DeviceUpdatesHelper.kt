/*
 * Checks for and installs firmware updates on one BLE device. It reads panel and power-board
 * metadata (node ids 1 and 2) from the device, matches it against a remote firmware list, and
 * publishes the outcome through firmwareUpdateStatusFlow. startUpdate binds to
 * FirmwareUpdateService, parking the list in pendingFirmwareToUpdate until the connection callback
 * delivers it. The service's status flow is placed in a source StateFlow and mapped into
 * FirmwareUploadProgressStatus values shared with collectors. A collector started in init turns
 * Completed into UpdateDoneOrFailed and reruns the check, and onDestroy unbinds the service.
 */
package net.dormebex.itaevo.ui.device_details.updates

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.ServiceConnection
import android.os.IBinder
import com.tallevio.kotlin.utils.toHex
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.flatMapLatest
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import net.dormebex.BleCommunicationManager
import net.dormebex.data.bootloader.HardwareId
import net.dormebex.data.repository.DataRepository
import net.dormebex.data.repository.model.FirmwareVersionModel
import net.dormebex.data.repository.resource.Status
import net.dormebex.firmwareupdate.FirmwareUpdateService
import net.dormebex.firmwareupdate.utils.Utils
import net.dormebex.itaevo.data.NodeMetadata
import net.dormebex.wdprotocol.CommandAssembler
import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.models.Message
import timber.log.Timber

/**
 * Every coroutine this helper starts, including the collector launched in init and the shared
 * progress flow, runs in coroutineScope and lives as long as that scope.
 */
@Suppress("FunctionName", "KotlinConstantConditions")
class DeviceUpdatesHelper(
    private val application: Application,
    private val coroutineScope: CoroutineScope,
    internal val deviceConnection: DeviceConnection

) {

    /**
     * Result of checkIfUpdateNeeded: FirmwareLoaded only when remote entries for both boards were
     * found, otherwise an Error carrying whatever local metadata had been read by then.
     */
    sealed class CheckUpdateStatus {
        class FirmwareLoaded(
            val localPanelMetadata: NodeMetadata?,
            val localPowerBoardMetadata: NodeMetadata?,
            val remotePanelMetadata: FirmwareVersionModel,
            val remotePowerBoardMetadata: FirmwareVersionModel,
        ) : CheckUpdateStatus() {
            /**
             * Reads firmwareToUpdate, which rebuilds its list on every access, so this is true
             * when at least one board's build differs or could not be read.
             */
            fun updateNeeded(): Boolean = firmwareToUpdate != null

            /**
             * The power board is checked first, then the panel, so a two-item result is always
             * [powerBoard, panel]. Example: local power build equals remote and local panel is
             * null gives [remotePanelMetadata]; both builds equal gives null.
             */
            val firmwareToUpdate: List<FirmwareVersionModel>?
                get() {
                    val list = arrayListOf<FirmwareVersionModel>()

                    // Only build is compared; a board whose local metadata could not be read
                    // always counts as needing the remote firmware.
                    if (localPowerBoardMetadata == null || localPowerBoardMetadata.build != remotePowerBoardMetadata.build) {
                        list.add(remotePowerBoardMetadata)
                    }

                    if (localPanelMetadata == null || localPanelMetadata.build != remotePanelMetadata.build) {
                        list.add(remotePanelMetadata)
                    }

                    // Returns null instead of an empty list, which is what updateNeeded tests for.
                    return if (list.isNotEmpty()) list else null
                }
        }

        /**
         * With BLE_NOT_CONNECTED both local fields stay null because no read was attempted; the
         * other reasons pass along the metadata read before the failure.
         */
        class Error(
            val reason: Reason,
            val localPanelMetadata: NodeMetadata? = null,
            val localPowerBoardMetadata: NodeMetadata? = null,
        ) : CheckUpdateStatus() {
            enum class Reason {
                BLE_NOT_CONNECTED, NETWORK_FAILURE, REMOTE_FIRMWARE_UNAVAILABLE,
            }
        }
    }

    /**
     * State moves None or UpdateDoneOrFailed to Loading to UpdateStatusLoaded during a check, to
     * UpdateInProgress on startUpdate, and to UpdateDoneOrFailed on Completed or when the service
     * binds with no list.
     */
    sealed class FirmwareUpdateStatus {
        object None : FirmwareUpdateStatus()
        object Loading : FirmwareUpdateStatus()
        class UpdateStatusLoaded(val checkUpdateStatus: CheckUpdateStatus) : FirmwareUpdateStatus()
        object UpdateInProgress : FirmwareUpdateStatus()
        object UpdateDoneOrFailed : FirmwareUpdateStatus()
    }

    /**
     * One-shot flag: consume returns true only for the first caller, under the object's lock, so a
     * status replayed to a new collector of the shared flow is acted on once.
     */
    class ConsumableEvent(private var consumed: Boolean = false) {
        fun consume(): Boolean {
            synchronized(this) {
                val old = consumed
                consumed = true
                return !old
            }
        }
    }

    /**
     * Wraps the raw service status; the subclass is chosen by the when mapping in
     * firmwareUploadProgressStatusFlow.
     */
    sealed class FirmwareUploadProgressStatus<T : FirmwareUpdateService.Status>(
        val serviceStatus: T
    ) {
        class DownloadStarting(
            serviceStatus: FirmwareUpdateService.Status.DownloadStarting
        ) : FirmwareUploadProgressStatus<FirmwareUpdateService.Status.DownloadStarting>(serviceStatus)

        /**
         * Typed with the base Status because five different service statuses map here.
         */
        class UploadStarting(
            serviceStatus: FirmwareUpdateService.Status
        ) : FirmwareUploadProgressStatus<FirmwareUpdateService.Status>(serviceStatus)

        /**
         * Groups every failure the service can report before data upload begins, with its own
         * one-shot event.
         */
        class StartingError(serviceStatus: FirmwareUpdateService.Status) :
            FirmwareUploadProgressStatus<FirmwareUpdateService.Status>(serviceStatus) {
            val consumableEvent = ConsumableEvent()
        }

        class UploadingData(
            serviceStatus: FirmwareUpdateService.Status.UploadingData
        ) : FirmwareUploadProgressStatus<FirmwareUpdateService.Status.UploadingData>(serviceStatus)

        class UploadingDataError(serviceStatus: FirmwareUpdateService.Status.UploadingDataError) :
            FirmwareUploadProgressStatus<FirmwareUpdateService.Status.UploadingDataError>(serviceStatus) {
            val consumableEvent = ConsumableEvent()
        }

        class UploadingDataSuccess(serviceStatus: FirmwareUpdateService.Status.UploadingDataSuccess) :
            FirmwareUploadProgressStatus<FirmwareUpdateService.Status.UploadingDataSuccess>(serviceStatus) {
            val consumableEvent = ConsumableEvent()
        }

        class Completed(serviceStatus: FirmwareUpdateService.Status.Completed) :
            FirmwareUploadProgressStatus<FirmwareUpdateService.Status.Completed>(serviceStatus) {
            val consumableEvent = ConsumableEvent()
        }
    }

    /**
     * Non-null only between onServiceConnected and onServiceDisconnected; fwUpdateServiceBound is
     * derived from it.
     */
    private var fwUpdateBinder: FirmwareUpdateService.FirmwareUpdateBinder? = null
    /**
     * List requested while the service was not yet connected; handed to onFwUpdateServiceBound
     * when the connection arrives.
     */
    private var pendingFirmwareToUpdate: List<FirmwareVersionModel>? = null
    /**
     * Result of bindService, used to decide whether unbindService may be called.
     */
    private var fwUpdateServiceBindRegistered = false

    private val fwUpdateServiceConnection = object : ServiceConnection {
        override fun onServiceConnected(className: ComponentName, service: IBinder) {
            // The cast throws ClassCastException if the service returns any other binder type.
            fwUpdateBinder = service as FirmwareUpdateService.FirmwareUpdateBinder
            // A null pending list means the service connected with no update requested.
            onFwUpdateServiceBound(
                service, pendingFirmwareToUpdate
            )
        }

        override fun onServiceDisconnected(name: ComponentName) {
            // The source is cleared before the binder is dropped so progress collectors receive
            // null.
            onFwUpdateServiceUnbound()
            fwUpdateBinder = null
        }
    }
    /**
     * Returns true only while a binder is held, not merely after bindService succeeded.
     */
    private val fwUpdateServiceBound: Boolean get() = fwUpdateBinder != null

    /**
     * Internal so same-module code can set the state; outside callers get the read-only view
     * below.
     */
    internal val _firmwareUpdateStatusFlow: MutableStateFlow<FirmwareUpdateStatus> =
        MutableStateFlow(FirmwareUpdateStatus.None)
    val firmwareUpdateStatusFlow: StateFlow<FirmwareUpdateStatus> = _firmwareUpdateStatusFlow

    /**
     * Holds the bound service's statusFlow or null; a new value makes flatMapLatest cancel
     * collection of the previous flow.
     */
    private val _firmwareUpdateServiceStatusFlowSource: MutableStateFlow<Flow<FirmwareUpdateService.Status>?> =
        MutableStateFlow(null)
    /**
     * Shared with replay 1 and WhileSubscribed, so upstream runs only while someone collects and a
     * late subscriber receives the last mapped status, which is why terminal statuses carry a
     * ConsumableEvent.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    val firmwareUploadProgressStatusFlow: SharedFlow<FirmwareUploadProgressStatus<out FirmwareUpdateService.Status>?> =
        _firmwareUpdateServiceStatusFlowSource
            .flatMapLatest {
                // With no service, a StateFlow holding null emits a single null, so collectors see
                // null progress rather than a stale status.
                it ?: MutableStateFlow(null)
            }
            .map {
                // Exhaustive over service statuses: pre-upload failures become StartingError,
                // download and request steps become the starting variants, and upload and
                // completion map one to one.
                when (it) {
                    null -> null
                    // errors
                    is FirmwareUpdateService.Status.ConnectionFailed,
                    is FirmwareUpdateService.Status.DownloadFailed,
                    is FirmwareUpdateService.Status.DownloadParsingFailed,
                    is FirmwareUpdateService.Status.MetadataInvalid,
                    is FirmwareUpdateService.Status.MetadataMismatch,
                    is FirmwareUpdateService.Status.MetadataTimeout,
                    is FirmwareUpdateService.Status.PingTimeout,
                    is FirmwareUpdateService.Status.SerialTimeout,
                    is FirmwareUpdateService.Status.UploadSetupTimeout,
                    is FirmwareUpdateService.Status.UploadStartTimeout ->
                        FirmwareUploadProgressStatus.StartingError(it)
                    // starting
                    is FirmwareUpdateService.Status.DownloadStarting ->
                        FirmwareUploadProgressStatus.DownloadStarting(it)
                    is FirmwareUpdateService.Status.RequestMetadata,
                    is FirmwareUpdateService.Status.RequestSerial,
                    is FirmwareUpdateService.Status.RequestUploadSetup,
                    is FirmwareUpdateService.Status.RequestUploadStart,
                    is FirmwareUpdateService.Status.UploadStarting ->
                        FirmwareUploadProgressStatus.UploadStarting(it)
                    // uploading data
                    is FirmwareUpdateService.Status.UploadingData ->
                        FirmwareUploadProgressStatus.UploadingData(it)
                    is FirmwareUpdateService.Status.UploadingDataSuccess ->
                        FirmwareUploadProgressStatus.UploadingDataSuccess(it)
                    is FirmwareUpdateService.Status.UploadingDataError ->
                        FirmwareUploadProgressStatus.UploadingDataError(it)
                    // completed
                    is FirmwareUpdateService.Status.Completed ->
                        FirmwareUploadProgressStatus.Completed(it)
                }
            }
            .shareIn(coroutineScope, SharingStarted.WhileSubscribed(), 1)

    //
    // api
    //
    init {
        // This collector keeps the shared flow subscribed for the lifetime of coroutineScope.
        coroutineScope.launch {
            firmwareUploadProgressStatusFlow.collect {
                // Non-terminal statuses are only logged here.
                if (it is FirmwareUploadProgressStatus.DownloadStarting
                    || it is FirmwareUploadProgressStatus.UploadStarting
                    || it is FirmwareUploadProgressStatus.UploadingData
                    || it is FirmwareUploadProgressStatus.StartingError
                    || it is FirmwareUploadProgressStatus.UploadingDataError
                    || it is FirmwareUploadProgressStatus.UploadingDataSuccess
                ) {
                    Timber.d("Received firmwareUploadProgressStatusFlow " + it::class.simpleName)
                } else if (it is FirmwareUploadProgressStatus.Completed) {
                    Timber.d(
                        "Received firmwareUploadProgressStatusFlow " + it::class.simpleName
                                + ", setting _firmwareUpdateStatusFlow to " + FirmwareUpdateStatus.UpdateDoneOrFailed::class.simpleName
                    )

                    // Must be set before checkFirmwareUpdates, which returns early while the state
                    // is UpdateInProgress. Completed leads here whether the update succeeded or
                    // not.
                    _firmwareUpdateStatusFlow.value = FirmwareUpdateStatus.UpdateDoneOrFailed
                    // Refresh update status
                    checkFirmwareUpdates()
                }
            }
        }
    }

    /**
     * Ignores the request while a check is Loading or an update is in progress; otherwise a
     * launched coroutine sets Loading and then UpdateStatusLoaded with the result.
     */
    fun checkFirmwareUpdates() {

        if (_firmwareUpdateStatusFlow.value == FirmwareUpdateStatus.Loading) {
            Timber.d("Loading already in progress, ignoring check firmware updates request")
            return
        }
        if (_firmwareUpdateStatusFlow.value is FirmwareUpdateStatus.UpdateInProgress) {
            Timber.d("Firmware update in progress, ignoring check firmware updates request")
            return
        }

        this.coroutineScope.launch {
            // Loading is set inside the coroutine, so the guards above see it only once the
            // coroutine has run.
            this@DeviceUpdatesHelper._firmwareUpdateStatusFlow.value = FirmwareUpdateStatus.Loading
            this@DeviceUpdatesHelper._firmwareUpdateStatusFlow.value =
                FirmwareUpdateStatus.UpdateStatusLoaded(checkIfUpdateNeeded())
        }
    }

    /**
     * Launches the update for the given list without checking the current state; the list usually
     * comes from FirmwareLoaded.firmwareToUpdate.
     */
    fun startUpdate(firmwareToUpdate: List<FirmwareVersionModel>) {
        this.coroutineScope.launch {
            downloadAndApplyUpdate(firmwareToUpdate)
        }
    }

    //
    // internals
    //

    fun onDestroy() {
        // Unbinds only if bindService had registered the connection.
        unbindFromService()
    }

    /**
     * Steps run in order: BLE check, remote list fetch, power board metadata, panel metadata, then
     * the network check. The local reads come before the network check so a NETWORK_FAILURE error
     * still carries them.
     */
    private suspend fun checkIfUpdateNeeded(): CheckUpdateStatus {
        if (!BleCommunicationManager.getInstance()
                .isConnected(deviceConnection = deviceConnection)
        ) {
            return CheckUpdateStatus.Error(
                reason = CheckUpdateStatus.Error.Reason.BLE_NOT_CONNECTED
            )
        }

        // The repository call and the suspending BLE requests run on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            val remoteMetadata = DataRepository.getInstance().getFirmwareList()

            // Waits for the connection before the first request; any send result other than
            // ResponseAvailable yields null metadata.
            val localPowerBoardMetadataMessage =
                BleCommunicationManager.getInstance().let { manager ->
                    manager.waitIsConnected(deviceConnection = deviceConnection)
                    val command =
                        CommandAssembler.SrvIdApplication.buildMetadataDriveRequest()
                    return@let manager.sendCommandSuspend(
                        deviceConnection = deviceConnection, commandRequest = command
                    )
                }.let {
                    (it as? BleCommunicationManager.SendCommandResult.ResponseAvailable)?.message
                }
            // A message that NodeMetadata.parse rejects yields null, handled like a missing
            // response.
            val localPowerBoardMetadata = localPowerBoardMetadataMessage?.let { NodeMetadata.parse(it) }

            val localPanelMetadataMessage = BleCommunicationManager.getInstance().let { manager ->
                val command = CommandAssembler.SrvIdApplication.buildMetadataPanelRequest()
                return@let manager.sendCommandSuspend(
                    deviceConnection = deviceConnection, commandRequest = command
                )
            }.let { (it as? BleCommunicationManager.SendCommandResult.ResponseAvailable)?.message }
            // Panel metadata is read the same way, without a second connection wait.
            val localPanelMetadata = localPanelMetadataMessage?.let { NodeMetadata.parse(it) }

            // Network failure is checked only after both local reads.
            if (remoteMetadata.status == Status.ERROR) {
                return@withContext CheckUpdateStatus.Error(
                    reason = CheckUpdateStatus.Error.Reason.NETWORK_FAILURE,
                    localPanelMetadata = localPanelMetadata,
                    localPowerBoardMetadata = localPowerBoardMetadata
                )
            }

            // Hardware id comes from the parsed metadata, else from a bootloader query on node 2,
            // else 0 with a warning. Example: no metadata and no bootloader reply gives 0, so only
            // a remote entry with hardwareId 0 can match.
            val localPowerBoardHardwareId =
                localPowerBoardMetadata?.hardwareId ?: requestBootloaderHardwareId(2.toByte())
                ?: 0.also {
                    Timber.w("Unable to load hardwareId for nodeId ${2.toByte().toHex()}, fallback to 0x00")
                }

            // Takes the first entry with nodeId 2 and the matching hardware id; null entries and a
            // null list give null.
            val remotePowerBoardMetadata = (remoteMetadata.data?.find {
                 it?.nodeId == 2 && it.hardwareId == localPowerBoardHardwareId
            })

            // Same resolution as the power board, on node 1.
            val localPanelHardwareId = localPanelMetadata?.hardwareId
                ?: requestBootloaderHardwareId(1.toByte())
                ?: 0.also {
                    Timber.w("Unable to load hardwareId for nodeId ${1.toByte().toHex()}, fallback to 0x00")
                }

            val remotePanelMetadata = (remoteMetadata.data?.find {
                 it?.nodeId == 1 && it.hardwareId == localPanelHardwareId
            })

            // If either board lacks a remote entry the whole check fails, even when the other was
            // found.
            if (remotePowerBoardMetadata == null || remotePanelMetadata == null) {
                return@withContext CheckUpdateStatus.Error(
                    reason = CheckUpdateStatus.Error.Reason.REMOTE_FIRMWARE_UNAVAILABLE,
                    localPanelMetadata = localPanelMetadata,
                    localPowerBoardMetadata = localPowerBoardMetadata
                )
            }

            return@withContext CheckUpdateStatus.FirmwareLoaded(
                localPanelMetadata = localPanelMetadata,
                localPowerBoardMetadata = localPowerBoardMetadata,
                remotePanelMetadata = remotePanelMetadata,
                remotePowerBoardMetadata = remotePowerBoardMetadata
            )
        }
    }

    /**
     * Accepts bootloader-service messages only while it runs, sends the hardware id request up to
     * 45 times until a non-null response arrives, and returns null if none arrives or parsing
     * fails.
     */
    private suspend fun requestBootloaderHardwareId(nodeId: Byte): Int? {
        BleCommunicationManager.getInstance().setSrvAcceptingCommands(
            deviceConnection = deviceConnection, srv = Message.Srv.SrvIdBootloader.srv
        )

        // Repeats the request up to maxRepeatCount = 45 and stops at the first non-null response.
        val hardwareIdMessageResult =
            Utils.repeatIf(
                maxRepeatCount = 45,
                repeat = { iteration ->
                    Timber.v("HardwareId request on nodeId $nodeId #$iteration starting")

                    BleCommunicationManager.getInstance().sendCommandSuspendWithResponse(
                        deviceConnection = deviceConnection,
                        commandRequest = CommandAssembler.SrvIdBootloader.buildHardwareIdRequest(nodeId),
                        onCommandExpired = {
                            Timber.v("HardwareId request on nodeId $nodeId #$iteration expired")
                        },
                    )
                },
                repeatStopCondition = { it != null }
            )

        // Removed once the repeat loop ends, so bootloader responses are accepted only during the
        // loop.
        BleCommunicationManager.getInstance().removeSrvAcceptingCommands(
            deviceConnection = deviceConnection, srv = Message.Srv.SrvIdBootloader.srv
        )

        // Returns the parsed hardware id as an Int, or null.
        return hardwareIdMessageResult?.message?.let { HardwareId.parse(it)?.hardwareIdInt }
    }

    /**
     * UpdateInProgress is set before binding, so checkFirmwareUpdates ignores requests for the
     * rest of the update.
     */
    private fun downloadAndApplyUpdate(firmwareToUpdate: List<FirmwareVersionModel>) {
        Timber.d("Starting update on $firmwareToUpdate")

        _firmwareUpdateStatusFlow.value =
            FirmwareUpdateStatus.UpdateInProgress

        // download/update firmware on remote device
        bindToServiceAndUpdate(firmwareToUpdate = firmwareToUpdate)
    }

    /**
     * When no binder is held, the list is stored and delivered later by onServiceConnected; when
     * bound, the update starts at once.
     */
    private fun bindToServiceAndUpdate(firmwareToUpdate: List<FirmwareVersionModel>?) {
        if (!fwUpdateServiceBound) {
            // Same lock as onFwUpdateServiceBound, which may run on the main thread when the
            // connection arrives.
            synchronized(this) { pendingFirmwareToUpdate = firmwareToUpdate }
            bindToService()
        } else {
            fwUpdateBinder?.let { onFwUpdateServiceBound(it, firmwareToUpdate) }
        }
    }

    private fun bindToService() {
        Timber.d("Binding to FirmwareUpdateService")
        // bindService returns true when the connection was registered, even before
        // onServiceConnected fires.
        fwUpdateServiceBindRegistered = application.bindService(
            FirmwareUpdateService.getIntent(application),
            fwUpdateServiceConnection,
            Context.BIND_AUTO_CREATE
        )
    }

    private fun unbindFromService() {
        // unbindService throws IllegalArgumentException for a connection that was never
        // registered, so the call only happens once bindService registered it, connected or not.
        if (fwUpdateServiceBindRegistered) application.unbindService(fwUpdateServiceConnection)
    }

    /**
     * The service's statusFlow is published first so progress collectors see every status from the
     * start of the update.
     */
    private fun onFwUpdateServiceBound(
        binder: FirmwareUpdateService.FirmwareUpdateBinder,
        firmwareToUpdate: List<FirmwareVersionModel>?
    ) {
        // Replacing the source switches firmwareUploadProgressStatusFlow to this service's
        // statuses.
        _firmwareUpdateServiceStatusFlowSource.value = binder.service.statusFlow

        Timber.d("FirmwareUpdateService bound")
        // A list starts the update; a null list moves to UpdateDoneOrFailed unless an update is
        // already in progress.
        synchronized(this) {
            firmwareToUpdate?.let {
                Timber.d("Starting firmware update")
                binder.service
                    .startUpdate(
                        FirmwareUpdateService.Arguments(
                            deviceConnection = deviceConnection,
                            firmwareToUpdate = firmwareToUpdate
                        )
                    )
            } ?: run {
                // no update found, aborting
                val currentStatus = _firmwareUpdateStatusFlow.value
                // Any state but UpdateInProgress moves to UpdateDoneOrFailed here.
                if (currentStatus == FirmwareUpdateStatus.Loading
                    || currentStatus == FirmwareUpdateStatus.None
                    || currentStatus == FirmwareUpdateStatus.UpdateDoneOrFailed
                    || currentStatus is FirmwareUpdateStatus.UpdateStatusLoaded
                ) {
                    Timber.d(
                        "No update found on firmware update service bound while on state ${currentStatus::class.simpleName}, moving to UpdateDoneOrFailed state"
                    )
                    _firmwareUpdateStatusFlow.value = FirmwareUpdateStatus.UpdateDoneOrFailed
                } else if (currentStatus == FirmwareUpdateStatus.UpdateInProgress) {
                    // During UpdateInProgress the state is left alone, since Completed will end
                    // it.
                    Timber.d(
                        "No update found on firmware update service bound while on state ${currentStatus::class.simpleName}, ignoring"
                    )
                }
            }
        }
    }

    /**
     * Setting null makes the progress flow emit null through flatMapLatest.
     */
    private fun onFwUpdateServiceUnbound() {
        this._firmwareUpdateServiceStatusFlowSource.value = null
    }
}
