/*
 * Runs a device's firmware update screen: it shows the clock, operating mode, battery level, and
 * local and remote firmware versions, and it starts and tracks an update. Once the view exists,
 * the button listener is attached and then the view model's live data is observed. A coarse update
 * status decides which of three panels is visible and whether the screen stays on. A finer upload
 * progress status sets the status text, the progress ring and the result popups. Each result popup
 * is shown only when its event's consume() returns true.
 */
package net.dormebex.itaevo.ui.device_details.updates

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import com.dormebex.itaevo.view.RingProgressView

import java.text.SimpleDateFormat
import java.util.Date

import net.dormebex.data.repository.model.FirmwareVersionModel
import net.dormebex.firmwareupdate.FirmwareUpdateService
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.NodeMetadata
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.device_details.BaseDeviceDetailsFragment
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.CheckUpdateStatus
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUpdateStatus
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.Completed
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.DownloadStarting
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.StartingError
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.UploadStarting
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.UploadingData
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.UploadingDataError
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUploadProgressStatus.UploadingDataSuccess
import net.dormebex.itaevo.ui.popups.GenericPopupActivity
import net.dormebex.itaevo.utils.getFirstLocaleOrDefault

import timber.log.Timber

class DeviceUpdatesFragment : BaseDeviceDetailsFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
        inflater.inflate(R.layout.fragment_device_updates, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initUi runs before loadData. Both look views up through view, which is already set at
        // this point because onCreateView has returned.
        initUi()
        loadData()
    }

    private fun loadData() {
        // One formatter is built per loadData call and reused on every clock tick. The pattern
        // gives 24-hour time, for example 14:05:09.
        val dateFormat = SimpleDateFormat("HH:mm:ss", context?.resources?.configuration?.getFirstLocaleOrDefault())
        // Date(Long) reads the value as epoch milliseconds.
        viewModel.currentTimeLiveData.observe(viewLifecycleOwner) { newDate ->
            view?.findViewById<TextView>(R.id.tv_hour)?.text = dateFormat.format(Date(newDate))
        }
        // A null app data value is skipped, so the last shown mode and battery level stay on
        // screen.
        viewModel.appDataLiveData.observe(viewLifecycleOwner) { data ->
            if (data != null)
                updateUi(data)
        }

        // The check is requested before the status observer is registered. LiveData hands a new
        // observer the latest value, so the check's result is still seen.
        viewModel.checkFirmwareUpdates()
        viewModel.firmwareUpdateStatusLiveData.observe(viewLifecycleOwner) { status ->
            Timber.d("Firmware update status: $status")
            when (status) {
                // None and Loading are handled exactly like the up-to-date case. There is no
                // separate loading panel.
                FirmwareUpdateStatus.None -> {
                    showUpdateNotNeededUi()
                    clearScreenIsKeptOn()
                }
                FirmwareUpdateStatus.Loading -> {
                    showUpdateNotNeededUi()
                    clearScreenIsKeptOn()
                }
                is FirmwareUpdateStatus.UpdateStatusLoaded -> {
                    // The version texts are refreshed for both check outcomes. The keep-screen-on
                    // flag is cleared afterwards either way.
                    status.checkUpdateStatus.let {
                        when (it) {
                            is CheckUpdateStatus.Error -> {
                                onUpdateStatusErrorReceived(it)
                            }
                            is CheckUpdateStatus.FirmwareLoaded -> {
                                onUpdateStatusFirmwareLoaded(it)
                            }
                        }
                    }
                    clearScreenIsKeptOn()
                }
                is FirmwareUpdateStatus.UpdateInProgress -> {
                    // The screen is kept on only while this status lasts. Every other branch
                    // clears the flag again.
                    showUpdateInProgressUi(status)
                    ensureScreenIsKeptOn()
                }
                is FirmwareUpdateStatus.UpdateDoneOrFailed -> {
                    // A finished update returns to the up-to-date panel whether it succeeded or
                    // failed. The outcome is reported by popups from the progress stream.
                    showUpdateNotNeededUi()
                    clearScreenIsKeptOn()
                }
            }
        }
        // The progress stream sets only texts, the ring and popups. Panel visibility is left to
        // the update status observer above.
        viewModel.firmwareUploadProgressStatusLiveData.observe(viewLifecycleOwner) { status ->
            when {
                status == null -> Unit
                // Download start and upload start both reset the ring to 0%. They differ only in
                // the status text.
                status is DownloadStarting -> {
                    view?.findViewById<TextView>(R.id.tv_update_status)?.text = getString(R.string.updates_updating_text)
                    onUpdatePercentageUpdated(0)
                }
                status is UploadStarting -> {
                    view?.findViewById<TextView>(R.id.tv_update_status)?.text = getString(R.string.updates_installing_text)
                    onUpdatePercentageUpdated(0)
                }
                status is StartingError -> {
                    if (status.consumableEvent.consume()) {
                        Timber.d("Showing starting error UI")
                        onFirmwareUploadStartingErrorReceived(status)
                    }
                }
                status is UploadingData -> {
                    // The service's percentage is passed straight to the ring and its label.
                    onUpdatePercentageUpdated(status.serviceStatus.progressPercentage)
                }
                status is UploadingDataError -> {
                    if (status.consumableEvent.consume()) {
                        Timber.d("Showing uploading error UI")
                        onFirmwareUploadUploadingDataError()
                    }
                }
                status is UploadingDataSuccess -> {
                    if (status.consumableEvent.consume()) {
                        Timber.d("Showing upload success UI")
                        onFirmwareUploadSuccess()
                    }
                }
                // Completed needs no action here, since the update status stream moves the panels.
                status is Completed -> {
                }
            }
        }
    }

    private fun initUi() {
        // A click does something only in the state checked in onFwUpdateButtonClicked.
        view?.findViewById<AppCompatButton>(R.id.btn_fw_update)?.setOnClickListener {
            onFwUpdateButtonClicked()
        }
    }

    private fun updateUi(powerBoard: PowerBoard) {
        // The mode description needs a Context. Without one, neither the mode text nor the battery
        // icon is updated.
        val context = context ?: return
        view?.findViewById<TextView>(R.id.tv_mode_status)?.text =
            getString(R.string.general_mode_placeholder, powerBoard.sysMode.getDescription(context))
        // The battery level is passed as the drawable's image level, so the shown state follows
        // the ImageView's drawable.
        view?.findViewById<ImageView>(R.id.img_battery_status)?.setImageLevel(powerBoard.batteryLvl)
    }

    private fun ensureScreenIsKeptOn() {
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun clearScreenIsKeptOn() {
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    private fun onUpdateStatusErrorReceived(checkUpdateStatus: CheckUpdateStatus.Error) {
        onLocalFirmwareVersionsAvailable(
            localPanelMetadata = checkUpdateStatus.localPanelMetadata,
            localPowerBoardMetadata = checkUpdateStatus.localPowerBoardMetadata
        )
        showLoadingErrorUi(checkUpdateStatus)
    }

    private fun onUpdateStatusFirmwareLoaded(checkUpdateStatus: CheckUpdateStatus.FirmwareLoaded) {
        onLocalFirmwareVersionsAvailable(
            localPanelMetadata = checkUpdateStatus.localPanelMetadata,
            localPowerBoardMetadata = checkUpdateStatus.localPowerBoardMetadata
        )
        onRemoteFirmwareVersionsAvailable(
            remotePanelMetadata = checkUpdateStatus.remotePanelMetadata,
            remotePowerBoardMetadata = checkUpdateStatus.remotePowerBoardMetadata,
            localPanelFwDescription = checkUpdateStatus.localPanelMetadata?.fwDescription,
            localPowerBoardFwDescription = checkUpdateStatus.localPowerBoardMetadata?.fwDescription
        )
        if (checkUpdateStatus.updateNeeded()) {
            showUpdateNeededUi(checkUpdateStatus)
        } else {
            showUpdateNotNeededUi()
        }
    }

    private fun onLocalFirmwareVersionsAvailable(localPanelMetadata: NodeMetadata?, localPowerBoardMetadata: NodeMetadata?) {
        // With no local metadata for either node, the dashes stand in for the version.
        if (localPanelMetadata == null && localPowerBoardMetadata == null) {
            view?.findViewById<TextView>(R.id.tv_local_fw_version)?.text = "-----"
            return
        }
        // Only the non-null entries are joined. If only the power board is known, a single entry
        // is shown with no " - " separator.
        view?.findViewById<TextView>(R.id.tv_local_fw_version)?.text = listOfNotNull(
            localPanelMetadata?.formatBuildAndDescription(),
            localPowerBoardMetadata?.formatBuildAndDescription()
        ).joinToString(separator = " - ")
    }

    private fun onRemoteFirmwareVersionsAvailable(
        remotePanelMetadata: FirmwareVersionModel,
        remotePowerBoardMetadata: FirmwareVersionModel,
        localPanelFwDescription: String?,
        localPowerBoardFwDescription: String?,
    ) {
        // Both remote models are non-null, so both entries always appear. Example: panel build 1.2
        // with no local description and drive build 3.4 with local description Main gives "1.2
        // (Panel) - 3.4 (Main)".
        view?.findViewById<TextView>(R.id.tv_remote_fw_version)?.text = listOfNotNull(
            remotePanelMetadata.formatBuildAndDescription(localPanelFwDescription, "Panel"),
            remotePowerBoardMetadata.formatBuildAndDescription(localPowerBoardFwDescription, "Drive")
        ).joinToString(separator = " - ")
    }

    /**
     * Each show*Ui method makes exactly one of the three panels visible and hides the other two:
     * to-update, updated and updating.
     */
    private fun showUpdateNeededUi(checkUpdateStatus: CheckUpdateStatus.FirmwareLoaded) {
        view?.findViewById<LinearLayout>(R.id.ll_firmware_to_update)?.visibility = View.VISIBLE
        view?.findViewById<LinearLayout>(R.id.ll_firmware_updated)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.ll_firmware_updating)?.visibility = View.GONE
    }

    private fun showUpdateNotNeededUi() {
        view?.findViewById<LinearLayout>(R.id.ll_firmware_to_update)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.ll_firmware_updated)?.visibility = View.VISIBLE
        view?.findViewById<ConstraintLayout>(R.id.ll_firmware_updating)?.visibility = View.GONE
    }

    private fun showLoadingErrorUi(checkUpdateStatus: CheckUpdateStatus.Error) {
        // Remote unavailable and network failure share the check-firmware popup. A missing BLE
        // connection uses the update-firmware popup.
        when (checkUpdateStatus.reason) {
            CheckUpdateStatus.Error.Reason.REMOTE_FIRMWARE_UNAVAILABLE,
            CheckUpdateStatus.Error.Reason.NETWORK_FAILURE ->
                showGenericPopup(
                    GenericPopupActivity.Arguments(
                        messageRes = R.string.error_msg_checkfirmware,
                        titleRes = R.string.error_title_checkfirmware
                    )
                )
            CheckUpdateStatus.Error.Reason.BLE_NOT_CONNECTED ->
                showGenericPopup(
                    GenericPopupActivity.Arguments(
                        messageRes = R.string.error_msg_updatefirmware,
                        titleRes = R.string.error_title_updatefirmware
                    )
                )
        }
    }

    private fun showUpdateInProgressUi(firmwareUpdateStatus: FirmwareUpdateStatus.UpdateInProgress) {
        view?.findViewById<LinearLayout>(R.id.ll_firmware_to_update)?.visibility = View.GONE
        view?.findViewById<LinearLayout>(R.id.ll_firmware_updated)?.visibility = View.GONE
        view?.findViewById<ConstraintLayout>(R.id.ll_firmware_updating)?.visibility = View.VISIBLE
    }

    private fun onUpdatePercentageUpdated(updatePercentage: Int) {
        // The label shows the raw value, but the green arc is capped at 100 and the gray arc at 0.
        // For example, 37 gives 37 green and 63 gray, while 120 gives 100 green and 0 gray with
        // "120%" as the text.
        view?.findViewById<TextView>(R.id.tv_update_value)?.text = "$updatePercentage%"
        val progressInfoList = listOf(
            RingProgressView.ProgressInfo(updatePercentage.toFloat().coerceAtMost(100f), R.drawable.ic_progress_green),
            RingProgressView.ProgressInfo((100f - updatePercentage.toFloat()).coerceAtLeast(0f), R.drawable.ic_progress_gray)
        )
        view?.findViewById<RingProgressView>(R.id.updates_progress_view)?.setProgressInfoList(progressInfoList)
    }


    private fun onFwUpdateButtonClicked() {
        // The current value is read directly instead of being observed.
        val firmwareUpdateStatus = viewModel.firmwareUpdateStatusLiveData.value
        // Any state other than a loaded check, or a loaded check with a null firmwareToUpdate,
        // makes the click do nothing.
        if (firmwareUpdateStatus is FirmwareUpdateStatus.UpdateStatusLoaded) {
            if (firmwareUpdateStatus.checkUpdateStatus is CheckUpdateStatus.FirmwareLoaded) {
                firmwareUpdateStatus.checkUpdateStatus.firmwareToUpdate?.let { viewModel.startUpdate(it) }
            }
        }
    }

    private fun onFirmwareUploadStartingErrorReceived(error: StartingError) {
        // Without a Context no popup can be started, so the method returns before choosing a
        // message.
        context ?: return
        // A download failure reuses the check-firmware text, and a metadata mismatch gets its own
        // message. Every other service status falls back to the generic update failure.
        when (error.serviceStatus) {
            is FirmwareUpdateService.Status.DownloadFailed -> {
                showGenericPopup(
                    GenericPopupActivity.Arguments(
                        messageRes = R.string.error_msg_checkfirmware,
                        titleRes = R.string.error_title_checkfirmware
                    )
                )
            }
            is FirmwareUpdateService.Status.MetadataMismatch -> {
                showGenericPopup(
                    GenericPopupActivity.Arguments(
                        messageRes = R.string.error_msg_mismatchfirmware,
                        titleRes = R.string.error_title_updatefirmware
                    )
                )
            }
            else -> {
                showGenericPopup(
                    GenericPopupActivity.Arguments(
                        messageRes = R.string.error_msg_updatefirmware,
                        titleRes = R.string.error_title_updatefirmware
                    )
                )
            }
        }
    }

    private fun onFirmwareUploadUploadingDataError() {
        // Same texts as the fallback branch of a starting error, but here for a failure during the
        // data upload.
        showGenericPopup(
            GenericPopupActivity.Arguments(
                messageRes = R.string.error_msg_updatefirmware,
                titleRes = R.string.error_title_updatefirmware
            )
        )
    }

    private fun onFirmwareUploadSuccess() {
        showGenericPopup(
            GenericPopupActivity.Arguments(
                messageRes = R.string.updates_msg_updated,
                titleRes = R.string.updates_title_updated
            )
        )
    }

    private fun showGenericPopup(arguments: GenericPopupActivity.Arguments) {
        // Popups open as a separate activity. When the fragment has no Context, nothing is started
        // and nothing is reported.
        context?.let {
            startActivity(GenericPopupActivity.getIntent(it, arguments))
        }
    }

    /**
     * Uses the local node's description when present; otherwise the given label, such as Panel or
     * Drive, goes in the parentheses after the build.
     */
    private fun FirmwareVersionModel.formatBuildAndDescription(localFwDescription: String?, fallbackFwDescription: String) =
        "$build (${localFwDescription ?: fallbackFwDescription})"
}
