/*
 * Hosts the device detail screens behind a bottom navigation bar and owns the view model that its
 * fragments share. The launcher packs a connection, a power board and a configuration into
 * Arguments through getIntent, and onCreate parses them before the lazily built view model can
 * read them. Pressing back or the dashboard button opens the disconnect popup; a disconnect result
 * makes the view model drop the connection and closes this screen. View model LiveData then drives
 * the Bluetooth icon, the warning count badge and the update-required icon.
 */
package net.dormebex.itaevo.ui.device_details

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.navigation.findNavController
import androidx.navigation.ui.setupWithNavController
import com.google.android.material.bottomnavigation.BottomNavigationView
import kotlinx.parcelize.Parcelize
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.PBConfiguration
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.BaseActivity
import net.dormebex.itaevo.ui.device_connection.BleDisconnectPopupActivity
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.CheckUpdateStatus
import net.dormebex.itaevo.ui.device_details.updates.DeviceUpdatesHelper.FirmwareUpdateStatus
import net.dormebex.livedata.ConnectionStatusLiveData.ConnectionStatus
import net.dormebex.wdprotocol.DeviceConnection
import timber.log.Timber

class DeviceDetailsActivity : BaseActivity() {

    /**
     * The factory reads arguments, so the view model must not be touched before onCreate assigns
     * them; the lazy delegate builds it on first access.
     */
    val viewModel by viewModels<DeviceDetailsViewModel> {
        DeviceDetailsViewModel.Factory(
            application,
            arguments.deviceConnection,
            arguments.powerBoard,
            arguments.pbConfiguration
        )
    }

    private lateinit var arguments: Arguments

    /**
     * Cancelling the popup, by its button or by back, returns RESULT_CANCELED, so only the popup's
     * disconnect button gets past this check.
     */
    private val startDisconnectPopupForResult =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            if (result.resultCode == RESULT_DISCONNECT_CODE) {
                viewModel.disconnectDevice(arguments.deviceConnection)
                finish()
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments = parseArguments()
        setContentView(R.layout.activity_device_details)

        initUi()
        loadData()
    }

    /**
     * Without a call to super, back never closes this screen directly; leaving only happens
     * through the popup's disconnect path.
     */
    override fun onBackPressed() {
        startDisconnectPopupForResult.launch(Intent(this, BleDisconnectPopupActivity::class.java))
    }

    /**
     * Reads the Arguments put there by getIntent; a launch without that extra fails at once rather
     * than later inside the view model factory.
     */
    private fun parseArguments(): Arguments {
        if (!intent.hasExtra(KEY_ARGUMENTS)) {
            throw RuntimeException("You should provide arguments!")
        }
        return intent.getParcelableExtra(KEY_ARGUMENTS)!!
    }

    private fun initUi() {
        // Linking the bar to the nav host means that setting selectedItemId below also navigates
        // to that fragment.
        findViewById<BottomNavigationView>(R.id.bottom_navbar)
            .setupWithNavController(findNavController(R.id.nav_host_fragment))

        findViewById<AppCompatButton>(R.id.btn_dashboard).setOnClickListener {
            startDisconnectPopupForResult.launch(Intent(this, BleDisconnectPopupActivity::class.java))
        }
        findViewById<AppCompatButton>(R.id.btn_warnings).setOnClickListener {
            findViewById<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceFaultsFragment
        }
        findViewById<AppCompatButton>(R.id.btn_updates).setOnClickListener {
            findViewById<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceUpdatesFragment
        }

        // Null board or configuration means the firmware gave no answer, for example
        // Arguments(conn, null, cfg), so the screen opens straight on the updates tab.
        val isUpdateRequired = arguments.pbConfiguration == null || arguments.powerBoard == null
        if (isUpdateRequired) {
            Timber.d("Firmware is not responding to commands, navigate to updates fragment, probably an update is needed")
            findViewById<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceUpdatesFragment
        }
    }

    private fun loadData() {
        // This observer only logs each polled value; the badge is handled by the second observer
        // below.
        viewModel.appDataLiveData
            .observe(this) {
                Timber.d("[DeviceDetailsActivity]Polling parameters $it")
            }

        viewModel.connectionStatusLiveData.observe(this) {
            when (it) {
                ConnectionStatus.CONNECTED -> findViewById<ImageView>(R.id.img_bluetooth_status).visibility =
                    View.VISIBLE

                ConnectionStatus.DISCONNECTED -> findViewById<ImageView>(R.id.img_bluetooth_status).visibility =
                    View.GONE

                else -> {}
            }
        }

        // Shows the badge only for a positive count: faultsTotal "3" shows "3", and "0" hides it;
        // a null value leaves the badge unchanged.
        viewModel.appDataLiveData
            .observe(this) {
                it?.let {
                    if (it.faultsTotal.toInt() > 0) {
                        findViewById<ConstraintLayout>(R.id.ll_warning_qty).visibility = View.VISIBLE
                        findViewById<TextView>(R.id.tv_warning_qty).text = it.faultsTotal
                    } else {
                        findViewById<ConstraintLayout>(R.id.ll_warning_qty).visibility = View.GONE
                    }
                }
            }

        // Starts the update check, whose progress and outcome reach the observer below as
        // FirmwareUpdateStatus values.
        viewModel.checkFirmwareUpdates()
        viewModel.firmwareUpdateStatusLiveData.observe(this) {
            when (it) {
                FirmwareUpdateStatus.None,
                FirmwareUpdateStatus.Loading,
                FirmwareUpdateStatus.UpdateDoneOrFailed -> updateUpdatesRequiredUi(false)

                FirmwareUpdateStatus.UpdateInProgress -> {
                    updateUpdatesRequiredUi(true)
                }

                is FirmwareUpdateStatus.UpdateStatusLoaded -> {
                    val checkUpdateStatus = it.checkUpdateStatus
                    if (checkUpdateStatus is CheckUpdateStatus.FirmwareLoaded) {
                        updateUpdatesRequiredUi(checkUpdateStatus.updateNeeded())
                    }
                }

                else -> {}
            }
        }
    }

    /**
     * Shared by every status branch, so the icon's visibility is set in one place only.
     */
    private fun updateUpdatesRequiredUi(updatesRequired: Boolean) {
        findViewById<ImageView>(R.id.img_update_required).visibility =
            if (updatesRequired) View.VISIBLE else View.GONE
    }

    /**
     * Parcelable so it can travel as a single intent extra; the two nullable fields mark a
     * firmware that did not respond.
     */
    @Parcelize
    data class Arguments(
        val deviceConnection: DeviceConnection,
        val powerBoard: PowerBoard?,
        val pbConfiguration: PBConfiguration?
    ) :
        Parcelable

    companion object {

        private const val KEY_ARGUMENTS = "KEY_ARGUMENTS"
        /**
         * Must match the popup's result code, or a disconnect choice would be ignored.
         */
        private const val RESULT_DISCONNECT_CODE = 999

        /**
         * Stores the arguments under the same key that parseArguments reads, so launchers should
         * build their intent here.
         */
        fun getIntent(context: Context, arguments: Arguments): Intent {
            val intent = Intent(context, DeviceDetailsActivity::class.java)
            intent.putExtra(KEY_ARGUMENTS, arguments)
            return intent
        }
    }
}
