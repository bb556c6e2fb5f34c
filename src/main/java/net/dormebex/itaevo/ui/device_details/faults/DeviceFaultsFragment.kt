/*
 * Shows a device's fault summary, with header values and a list of faults, each redrawn from the
 * shared view model's LiveData. onViewCreated registers the observers through loadData and then
 * creates the RecyclerView's adapter. LiveData delivers to viewLifecycleOwner observers only once
 * that lifecycle is started, so the adapter is assigned before initUI first reads it. Each
 * appDataLiveData value replaces the whole fault list, which the adapter diffs against the
 * previous one.
 */
package net.dormebex.itaevo.ui.device_details.faults

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.device_details.BaseDeviceDetailsFragment
import net.dormebex.itaevo.utils.getFirstLocaleOrDefault

class DeviceFaultsFragment : BaseDeviceDetailsFragment() {

    private lateinit var adapter: FaultsItemsListAdapter

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_device_faults, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        loadData()

        requireView().findViewById<RecyclerView>(R.id.rv_faults).layoutManager =
            LinearLayoutManager(context)
        requireView().findViewById<RecyclerView>(R.id.rv_faults).adapter =
            FaultsItemsListAdapter().also {
                adapter = it
            }
    }

    private fun loadData() {
        // The pattern gives 24-hour time, e.g. 14:05:09, in the configuration's first locale or
        // the default one.
        val timeFormat = SimpleDateFormat(
            "HH:mm:ss",
            context?.resources?.configuration?.getFirstLocaleOrDefault()
        )

        viewModel.currentTimeLiveData.observe(viewLifecycleOwner) {
            // The observed value goes to Date(long), so it is read as epoch milliseconds.
            requireView().findViewById<TextView>(R.id.tv_hour).text = timeFormat.format(Date(it))
        }

        // Null values are skipped, so the screen keeps its last content until a non-null board
        // arrives.
        viewModel.appDataLiveData.observe(viewLifecycleOwner) { data -> data?.let { initUI(it) } }
    }

    private fun initUI(powerBoard: PowerBoard) {
        val ctx = context ?: return

        requireView().findViewById<TextView>(R.id.tv_mode_status).text =
            getString(R.string.general_mode_placeholder, powerBoard.sysMode.getDescription(ctx))
        requireView().findViewById<TextView>(R.id.tv_system_id).text =
            getString(R.string.general_sysid_placeholder, powerBoard.systemId)
        // The battery level becomes the image's drawable level, so the drawable picks its state
        // from batteryLvl.
        requireView().findViewById<ImageView>(R.id.img_battery_status)
            .setImageLevel(powerBoard.batteryLvl)
        requireView().findViewById<TextView>(R.id.tv_faults_total_value).text =
            powerBoard.faultsTotal
        adapter.submitList(powerBoard.getFaultsList(ctx))
    }
}
