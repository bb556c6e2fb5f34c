/*
 * Shows maintenance details for the connected power board: a live clock, mode, battery level,
 * system id, cycle counts and a list of maintenance items. LiveData from the shared view model
 * drives every displayed value. Tapping a flagged item opens a confirmation popup. Only a
 * confirmed result sends a cycle-count reset command and opens a notice that it was sent.
 */
package net.dormebex.itaevo.ui.device_details.maintenance

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.device_details.BaseDeviceDetailsFragment
import net.dormebex.itaevo.ui.device_details.DeviceDetailsViewModel
import net.dormebex.itaevo.utils.getFirstLocaleOrDefault
import net.dormebex.wdprotocol.CommandAssembler

/**
 * Acts as the adapter's click listener, so item taps reach onComponentChangedClicked here.
 */
class DeviceMaintenanceFragment : BaseDeviceDetailsFragment(), MaintenanceItemsListAdapter.OnClickListener {

    /**
     * Assigned in onViewCreated after loadData registers the list observer. This works because
     * view-lifecycle observers receive values only once that lifecycle is started, after
     * onViewCreated returns.
     */
    private lateinit var adapter: MaintenanceItemsListAdapter

    /**
     * Registered as a field initializer because result launchers must be registered before the
     * fragment starts. Dismissing or cancelling the popup sends nothing.
     */
    private val showComponentChangeConfirmPopup: ActivityResultLauncher<DeviceDetailsViewModel.MaintenanceWithStatus> =
        registerForActivityResult(ConfirmComponentChangedPopupActivity.Contract()) {
            if (it is ConfirmComponentChangedPopupActivity.Contract.Result.Ok) {
                doComponentReset(it.data)
            }
        }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_device_maintenance, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        loadData()
        requireView().findViewById<RecyclerView>(R.id.rv_components).layoutManager =
            LinearLayoutManager(context)

        adapter = MaintenanceItemsListAdapter(this)
        requireView().findViewById<RecyclerView>(R.id.rv_components).adapter = adapter
    }

    private fun loadData() {
        // Built once per view and reused by the clock observer. It gives 24-hour time, so 1:05:09
        // pm shows as 13:05:09.
        val hourFormat = SimpleDateFormat(
            "HH:mm:ss",
            context?.resources?.configuration?.getFirstLocaleOrDefault()
        )
        // The emitted value is used as milliseconds since the epoch.
        viewModel.currentTimeLiveData.observe(viewLifecycleOwner) {
            requireView().findViewById<TextView>(R.id.tv_hour).text =
                hourFormat.format(Date(it))
        }

        //get data from viewModel.appDataLiveData
        viewModel.appDataLiveData.observe(viewLifecycleOwner) {
            // A null board leaves the previous texts in place.
            if (it != null)
                initUI(it)
        }

        viewModel.maintenanceListLiveData.observe(viewLifecycleOwner) {
            adapter.submitList(it)
        }
    }

    private fun initUI(powerBoard: PowerBoard) {
        // Skips all updates while the fragment has no context, which getDescription needs.
        val context = context ?: return
        requireView().findViewById<TextView>(R.id.tv_mode_status).text =
            getString(
                R.string.general_mode_placeholder,
                powerBoard.sysMode.getDescription(context)
            )
        // The battery level selects the drawable's level, so the image changes only if its
        // drawable reacts to levels.
        requireView().findViewById<ImageView>(R.id.img_battery_status)
            .setImageLevel(powerBoard.batteryLvl)

        requireView().findViewById<TextView>(R.id.tv_sys_id).text = powerBoard.systemId
        requireView().findViewById<TextView>(R.id.tv_cycles_value).text =
            powerBoard.cycles.toString()

        requireView().findViewById<TextView>(R.id.tv_rest_cycles_value).text =
            powerBoard.cycles.toString()
    }

    override fun onComponentChangedClicked(data: DeviceDetailsViewModel.MaintenanceWithStatus) {
        showComponentChangeConfirmPopup.launch(data)
    }

    /**
     * Sends the reset for the item's counter index without waiting for a reply, then shows the
     * sent popup at once, whatever the device does.
     */
    private fun doComponentReset(data: DeviceDetailsViewModel.MaintenanceWithStatus){
        viewModel.sendCommandWithoutResponse(
            CommandAssembler.SrvIdApplication
                .buildResetCycleCountRequest(data.maintenanceCounterIndex)
        )
        startActivity(Intent(context, ResetSentPopupActivity::class.java))
    }
}
