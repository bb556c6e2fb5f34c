/*
 * Exercises the updates tab: the version check against the firmware server, the upload to the
 * drive and panel boards, and the failure cases. Results are read from
 * `viewModel.firmwareUpdateStatusLiveData`, which reaches UpdateStatusLoaded after a check and
 * holds UpdateInProgress during an upload. popupTitles drains the details' started activities.
 * Each call therefore sees only the popups opened since the previous call. The last test draws
 * RingProgressView on its own.
 */
package net.dormebex.itaevo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.View.MeasureSpec
import com.dormebex.itaevo.view.RingProgressView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.CheckUpdateStatus
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUpdateStatus
import net.dormebex.itaevo.ui.popups.GenericPopupActivity
import net.dormebex.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.robolectric.Shadows.shadowOf
import java.io.File

class UpdatesTest : AppTestBase() {

    /**
     * Gives each test its own empty folder, so it can serve a changed set of firmware files
     * without touching the shared one.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * A relative path, resolved against the directory the tests run in.
     */
    private val firmware = File("stubs/firmware")

    private fun openUpdates(): DeviceDetailsActivity {
        val details = openDetails()
        details.view<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceUpdatesFragment
        return details
    }

    /**
     * Waits for a loaded status but ignores whether the wait succeeded. If it timed out, the cast
     * yields null.
     */
    private fun DeviceDetailsActivity.checkResult(): CheckUpdateStatus? {
        Phone.runUntil { viewModel.firmwareUpdateStatusLiveData.value is FirmwareUpdateStatus.UpdateStatusLoaded }
        return (viewModel.firmwareUpdateStatusLiveData.value as? FirmwareUpdateStatus.UpdateStatusLoaded)?.checkUpdateStatus
    }

    /** The titles of the popups that the details opened, in order (Robolectric hands the latest first). */
    private fun DeviceDetailsActivity.popupTitles(): List<String> = generateSequence { shadowOf(this).nextStartedActivity }
        .filter { it.component?.className == GenericPopupActivity::class.java.name }
        .map { launch<GenericPopupActivity>(it).text(R.id.text_title) }
        .toList().reversed()

    /**
     * Waits first for UpdateInProgress, so the second wait cannot pass on the status that was
     * there before the click. The second wait allows up to 120 s for both boards to finish.
     */
    private fun DeviceDetailsActivity.updateUntilCompleted() {
        view<View>(R.id.btn_fw_update).performClick()
        assertTrue(Phone.runUntil { viewModel.firmwareUpdateStatusLiveData.value == FirmwareUpdateStatus.UpdateInProgress })
        assertTrue(Phone.runUntil(120_000) { viewModel.firmwareUpdateStatusLiveData.value !is FirmwareUpdateStatus.UpdateInProgress })
    }

    @Test
    fun theCheckShowsLocalAndRemoteVersionsAndThatAnUpdateIsNeeded() {
        startFirmwareServer()
        val details = openUpdates()
        assertTrue(details.checkResult() is CheckUpdateStatus.FirmwareLoaded)

        // Local 200/100 against remote 201/101, so both boards are behind and the update views
        // show.
        assertEquals("200 (Panel) - 100 (Drive)", details.text(R.id.tv_local_fw_version))
        assertEquals("201 (Panel) - 101 (Drive)", details.text(R.id.tv_remote_fw_version))
        assertEquals(View.VISIBLE, details.view<View>(R.id.ll_firmware_to_update).visibility)
        assertEquals(View.GONE, details.view<View>(R.id.ll_firmware_updated).visibility)
        assertEquals(View.VISIBLE, details.view<View>(R.id.img_update_required).visibility)
    }

    @Test
    fun theUpdateUploadsBothBoardsReconnectsAndFindsTheMachineUpToDate() {
        startFirmwareServer()
        val details = openUpdates()
        details.checkResult()
        // Records every progress text seen while polling, so at least one value strictly between
        // 0% and 100% can be found afterwards.
        val progress = mutableSetOf<String>()
        details.view<View>(R.id.btn_fw_update).performClick()
        assertTrue(Phone.runUntil(120_000) {
            progress += details.text(R.id.tv_update_value)
            details.viewModel.firmwareUpdateStatusLiveData.value is FirmwareUpdateStatus.UpdateStatusLoaded
        })

        assertEquals(101, machine.drive.installedBuild)
        assertEquals(201, machine.panel.installedBuild)
        // The drive must hold bytes 128 to 1127 of the file, that is, the file after its two
        // 64-byte metadata blocks.
        assertTrue(machine.drive.image.contentEquals(File(firmware, "drive-101.bin").readBytes().copyOfRange(128, 1128)))
        assertTrue(progress.any { it.removeSuffix("%").toIntOrNull() in 1..99 })
        // At least three connections: the first one, plus reconnections during the update.
        assertTrue(machine.connections >= 3)
        // One "Update done" popup per board.
        assertEquals(listOf("Update done", "Update done"), details.popupTitles())
        // A second check after the update finds nothing to do, and the local version now equals
        // the remote one.
        val check = details.checkResult() as CheckUpdateStatus.FirmwareLoaded
        assertTrue(!check.updateNeeded())
        assertEquals("201 (Panel) - 101 (Drive)", details.text(R.id.tv_local_fw_version))
        assertEquals(View.VISIBLE, details.view<View>(R.id.ll_firmware_updated).visibility)
    }

    @Test
    fun aServerThatIsNotRunningIsANetworkFailure() {
        // No server is started, so the check fails as a network failure and the local versions are
        // still shown.
        val details = openUpdates()
        assertEquals(CheckUpdateStatus.Error.Reason.NETWORK_FAILURE, (details.checkResult() as CheckUpdateStatus.Error).reason)
        assertEquals(listOf("Firmware check failed"), details.popupTitles())
        assertEquals("200 (Panel) - 100 (Drive)", details.text(R.id.tv_local_fw_version))
    }

    @Test
    fun noFileForTheMachinesHardwareIsRemoteFirmwareUnavailable() {
        // Only the panel file is served, so the drive's hardware has no remote firmware.
        File(firmware, "panel-201.bin").copyTo(File(folder.root, "panel-201.bin"))
        startFirmwareServer(folder.root)
        val details = openUpdates()
        assertEquals(CheckUpdateStatus.Error.Reason.REMOTE_FIRMWARE_UNAVAILABLE, (details.checkResult() as CheckUpdateStatus.Error).reason)
        assertEquals(listOf("Firmware check failed"), details.popupTitles())
    }

    @Test
    fun aBootloaderWithAnotherHardwareIdStopsThatBoardsUpload() {
        // The drive's bootloader reports a different hardware id than the check found. Only the
        // drive's upload stops: it keeps build 100, while the panel still reaches 201. The failure
        // popup comes first.
        machine.drive.bootloaderHardwareId = 0x22
        startFirmwareServer()
        val details = openUpdates()
        details.checkResult()
        details.updateUntilCompleted()

        assertEquals(100, machine.drive.installedBuild)
        assertEquals(201, machine.panel.installedBuild)
        assertEquals(listOf("Firmware update failed", "Update done"), details.popupTitles())
    }

    @Test
    fun aDownloadThatIsNotFoundStopsThatBoardsUpdate() {
        firmware.copyRecursively(folder.root)
        startFirmwareServer(folder.root)
        val details = openUpdates()
        details.checkResult()
        // The file is deleted after the check has listed it, so the drive's download finds nothing
        // during the update. Only the panel is updated.
        File(folder.root, "drive-101.bin").delete()
        details.updateUntilCompleted()

        assertEquals(100, machine.drive.installedBuild)
        assertEquals(201, machine.panel.installedBuild)
        assertEquals(listOf("Firmware check failed", "Update done"), details.popupTitles())
    }

    @Test
    fun withoutTheApplicationTheHardwareIdComesFromTheBootloader() {
        // With the application not running, the check still finds the hardware ids and lists drive
        // 101, then panel 201.
        machine.applicationRunning = false
        startFirmwareServer()
        val details = openDetails()
        val check = details.checkResult() as CheckUpdateStatus.FirmwareLoaded
        assertEquals(listOf(101, 201), check.firmwareToUpdate!!.map { it.build })
    }

    @Test
    fun theProgressRingDrawsInsideItsPadding() {
        val ring = RingProgressView(application)
        ring.setPadding(10, 10, 10, 10)
        val size = MeasureSpec.makeMeasureSpec(200, MeasureSpec.EXACTLY)
        ring.measure(size, size)
        ring.layout(0, 0, 200, 200)
        ring.setProgressInfoList(listOf(RingProgressView.ProgressInfo(100f, R.drawable.ic_progress_green)))
        val canvas = Canvas(Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888))
        ring.draw(canvas)
        // With 10 px padding on every side of a 200 px view, the drawing starts at (10,10) and
        // measures 200 − 10 − 10 = 180 in each direction.
        assertTrue(shadowOf(canvas).description.contains("at (10.0,10.0) with height=180.0 and width=180.0"))
    }
}
