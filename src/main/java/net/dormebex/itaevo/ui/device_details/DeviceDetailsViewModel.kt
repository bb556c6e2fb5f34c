/*
 * Polls one connected device over BLE for its application data and its configuration data, and
 * exposes the latest of each as LiveData that survives configuration changes. Each poll loop is
 * shared among observers and runs only while something collects it, starting from the value passed
 * in at construction so a screen can show cached data before the first response. The maintenance
 * list is rebuilt from both streams together, and firmware checks and uploads go to a helper that
 * is torn down in onCleared. Factory builds the view model with the connection and those starting
 * values.
 */
package net.dormebex.itaevo.ui.device_details

import android.app.Application
import android.os.Parcelable

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.asLiveData
import androidx.lifecycle.viewModelScope

import kotlin.coroutines.coroutineContext

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.isActive
import kotlinx.parcelize.Parcelize

import com.tallevio.livedata.utils.NullableZipLiveData

import net.dormebex.BleCommunicationManager
import net.dormebex.data.repository.model.FirmwareVersionModel
import net.dormebex.firmwareupdate.FirmwareUpdateService
import net.dormebex.itaevo.data.PBConfiguration
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper
import net.dormebex.livedata.ConnectionStatusLiveData
import net.dormebex.wdprotocol.CommandAssembler
import net.dormebex.wdprotocol.DeviceConnection
import net.dormebex.wdprotocol.models.CommandRequest

import timber.log.Timber

class DeviceDetailsViewModel internal constructor(
    app: Application,
    private val deviceConnection: DeviceConnection,
    powerBoard: PowerBoard?,
    pbConfiguration: PBConfiguration?
) : AndroidViewModel(app) {

    /**
     * The helper works in viewModelScope, so its coroutines are cancelled when this view model is
     * cleared.
     */
    private val deviceUpdatesHelper: DeviceUpdatesHelper = DeviceUpdatesHelper(
        app,
        viewModelScope,
        deviceConnection
    )

    // Flows
    private val appDataPollingFlow =
        createPollingFlow(
            deviceConnection,
            powerBoard,
            {
                // The lambda is called on every poll, so each send gets a freshly built request.
                CommandAssembler.SrvIdApplication.buildAppDataRequest()
            },
            onResponseAvailable = {
                PowerBoard.parse(it.message)
            }
        ).shareIn(viewModelScope, SharingStarted.WhileSubscribed(), replay = 1)

    /**
     * WhileSubscribed starts the poll loop on the first collector and stops it after the last one
     * leaves, and replay 1 gives a late collector the latest value at once. Neither flow passes
     * onMessageExpired, so an expired command emits nothing.
     */
    private val confDataPollingFlow =
        createPollingFlow(
            deviceConnection,
            pbConfiguration,
            {
                CommandAssembler.SrvIdApplication.buildConfDataRequest()
            },
            onResponseAvailable = {
                PBConfiguration.parse(it.message)
            }
        ).shareIn(viewModelScope, SharingStarted.WhileSubscribed(), replay = 1)

    // LiveData
    val appDataLiveData = appDataPollingFlow.asLiveData()

    val confDataLiveData = confDataPollingFlow.asLiveData()

    /**
     * A one-second clock for the UI; asLiveData keeps the loop running only while observed, plus
     * its stop timeout.
     */
    val currentTimeLiveData = flow {
        while (coroutineContext.isActive) {
            emit(System.currentTimeMillis())
            delay(CURRENT_TIME_DELAY_MS)
        }
    }.asLiveData()

    /**
     * Recomputed whenever either source changes, and empty until both have a value. If the
     * configuration reports 10 parts, only indices 0 to 7 are built, which requires
     * maintenanceString and maintenanceFlags to hold at least that many entries.
     */
    private val _maintenanceListLiveData = object : NullableZipLiveData<List<MaintenanceWithStatus>, PowerBoard?, PBConfiguration?>(appDataLiveData, confDataLiveData){
        override fun onSourceChanged(first: PowerBoard?, second: PBConfiguration?): List<MaintenanceWithStatus> {
            return if (first == null || second == null){
                listOf()
            } else {
                // At most 8 maintenance counters are shown
                val maintenanceParts = second.maintenanceParts.coerceAtMost(8)
                (0 until maintenanceParts).map {
                    // Each entry pairs the configured name at index i with the live flag at the
                    // same index from application data.
                    MaintenanceWithStatus(it, second.maintenanceString[it], first.maintenanceFlags[it])
                }
            }
        }
    }

    val maintenanceListLiveData: LiveData<List<MaintenanceWithStatus>> = _maintenanceListLiveData

    /**
     * Reflects the state of the same connection this view model polls.
     */
    val connectionStatusLiveData: LiveData<ConnectionStatusLiveData.ConnectionStatus> = ConnectionStatusLiveData(deviceConnection)

    val firmwareUpdateStatusLiveData: LiveData<DeviceUpdatesHelper.FirmwareUpdateStatus> = deviceUpdatesHelper.firmwareUpdateStatusFlow.asLiveData()

    val firmwareUploadProgressStatusLiveData: LiveData<DeviceUpdatesHelper.FirmwareUploadProgressStatus<out FirmwareUpdateService.Status>?> = deviceUpdatesHelper.firmwareUploadProgressStatusFlow.asLiveData()


    /**
     * Fire-and-forget: any response from the device is not returned here.
     */
    fun sendCommandWithoutResponse(commandRequest: CommandRequest){
        BleCommunicationManager.getInstance()
            .sendCommand(deviceConnection, commandRequest)
    }

    fun checkFirmwareUpdates() {
        deviceUpdatesHelper.checkFirmwareUpdates()
    }

    fun startUpdate(firmwareToUpdate: List<FirmwareVersionModel>) {
        deviceUpdatesHelper.startUpdate(firmwareToUpdate)
    }

    /**
     * Disconnects whichever connection is passed in, which need not be the one held in this view
     * model.
     */
    fun disconnectDevice(deviceConnection: DeviceConnection) {
        BleCommunicationManager.getInstance()
            .disconnectDeviceConnection(deviceConnection)
    }

    override fun onCleared() {
        super.onCleared()
        // Lets the helper release what it holds once the view model is discarded.
        deviceUpdatesHelper.onDestroy()
    }

    class Factory(
        private val app: Application,
        private val deviceConnection: DeviceConnection,
        private val powerBoard: PowerBoard?,
        private val pbConfiguration: PBConfiguration?
    ) : ViewModelProvider.Factory {

        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // A request for this class or any supertype of it gets a new view model; every other
            // class throws.
            return if (modelClass.isAssignableFrom(DeviceDetailsViewModel::class.java)) {
                DeviceDetailsViewModel(
                    app,
                    deviceConnection,
                    powerBoard,
                    pbConfiguration
                ) as T
            } else {
                throw IllegalArgumentException("Unknown ViewModel class: " + modelClass.simpleName)
            }
        }
    }

    /**
     * Parcelize generates the Parcelable code, so entries can be put in a Bundle.
     */
    @Parcelize
    data class MaintenanceWithStatus(
        val maintenanceCounterIndex: Int,
        val maintenanceString: String,
        val flag: Boolean
    ): Parcelable

    companion object {
        /**
         * The pause comes after each result is handled, so a poll takes 500 ms plus the round
         * trip.
         */
        private const val POLLING_DELAY_MS = 500L
        private const val CURRENT_TIME_DELAY_MS = 1000L

        private fun <T> createPollingFlow(
            deviceConnection: DeviceConnection,
            defaultValue: T,
            commandFactory: () -> CommandRequest,
            onResponseAvailable: (BleCommunicationManager.SendCommandResult.ResponseAvailable) -> T?,
            onMessageExpired: ((BleCommunicationManager.SendCommandResult.CommandExpired) -> T?)? = null
        ) =
            flow {
                // The starting value, even null, is emitted first so collectors get something
                // before the first reply.
                emit(defaultValue)

                while (true) {
                    // Checked before each send so a cancelled collector stops the loop and logs
                    // it; the delay below also ends on cancellation.
                    if (!coroutineContext.isActive){
                        Timber.v(deviceConnection.mac + " Polling stop")
                        break
                    }
                    val commandResult =
                        BleCommunicationManager.getInstance()
                            .sendCommandSuspend(deviceConnection, commandFactory())
                    Timber.v(deviceConnection.mac + " Polling flow commandResult is " + commandResult)

                    when (commandResult) {
                        is BleCommunicationManager.SendCommandResult.ResponseAvailable -> {
                            // A parse that returns null emits nothing, so collectors keep the
                            // previous value.
                            onResponseAvailable(commandResult)?.let { emit(it) }
                        }
                        is BleCommunicationManager.SendCommandResult.CommandExpired -> {
                            onMessageExpired?.invoke(commandResult)?.let { emit(it) }
                        }
                        else -> {
                            // Other results emit nothing
                        }
                    }

                    delay(POLLING_DELAY_MS)
                }
            }
    }
}
