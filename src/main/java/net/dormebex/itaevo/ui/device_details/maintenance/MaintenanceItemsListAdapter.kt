/*
 * Renders each maintenance item as a row showing its title. When the item is flagged, the row also
 * shows a warning and a tappable changed alert. Rows pass taps through a function reference to the
 * adapter, which forwards only flagged items to the optional listener. List updates are diffed by
 * title for identity and by title plus flag for contents.
 */
package net.dormebex.itaevo.ui.device_details.maintenance

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import net.dormebex.itaevo.R
import net.dormebex.itaevo.ui.device_details.DeviceDetailsViewModel

/**
 * With a null listener every tap is ignored.
 */
class MaintenanceItemsListAdapter(private val clickListener: OnClickListener?) :
    ListAdapter<DeviceDetailsViewModel.MaintenanceWithStatus, MaintenanceItemsListAdapter.MaintenanceItemsListViewHolder>(
        DIFF_CALLBACK
    ) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MaintenanceItemsListViewHolder {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.adapter_component_item, parent, false)
        // Passing the adapter's method keeps the holder unaware of the listener and its flag
        // check.
        return MaintenanceItemsListViewHolder(view, ::onComponentChangedClick)
    }

    private fun onComponentChangedClick(data: DeviceDetailsViewModel.MaintenanceWithStatus) {
        //show popup for confirm
        if (data.flag)
            clickListener?.onComponentChangedClicked(data)
    }

    override fun onBindViewHolder(holder: MaintenanceItemsListViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class MaintenanceItemsListViewHolder(itemView: View,
                                         private val listener: (DeviceDetailsViewModel.MaintenanceWithStatus) -> Unit
    ) :
        RecyclerView.ViewHolder(itemView) {

        /**
         * Holders are recycled, so every bind resets the click handler and both visibility
         * branches. Skipping either would leave a previous item's alert or handler on the row.
         */
        fun bind(data: DeviceDetailsViewModel.MaintenanceWithStatus?) {
            if (data == null) return

            itemView.findViewById<TextView>(R.id.tv_component_title).text =
                data.maintenanceString
            // Captures this bind's item and replaces the handler left by any earlier item.
            itemView.findViewById<ConstraintLayout>(R.id.cl_changed_alert).setOnClickListener {
                listener(data)
            }

            if (data.flag){
                itemView.findViewById<ConstraintLayout>(R.id.cl_changed_alert).visibility = View.VISIBLE
                itemView.findViewById<TextView>(R.id.tv_warning).visibility = View.VISIBLE
            } else {
                itemView.findViewById<ConstraintLayout>(R.id.cl_changed_alert).visibility = View.GONE
                itemView.findViewById<TextView>(R.id.tv_warning).visibility = View.GONE
            }
        }
    }

    companion object {
        val DIFF_CALLBACK: DiffUtil.ItemCallback<DeviceDetailsViewModel.MaintenanceWithStatus> =
            object : DiffUtil.ItemCallback<DeviceDetailsViewModel.MaintenanceWithStatus>() {
                // Titles serve as identity, so two items with the same title count as one row.
                override fun areItemsTheSame(
                    oldItem: DeviceDetailsViewModel.MaintenanceWithStatus,
                    newItem: DeviceDetailsViewModel.MaintenanceWithStatus
                ) = oldItem.maintenanceString == newItem.maintenanceString

                // Only title and flag are compared. For example, a row whose flag turns from false
                // to true is redrawn in place, while a change in counter index alone does not
                // trigger a rebind.
                override fun areContentsTheSame(
                    oldItem: DeviceDetailsViewModel.MaintenanceWithStatus,
                    newItem: DeviceDetailsViewModel.MaintenanceWithStatus
                ) =
                    oldItem.maintenanceString == newItem.maintenanceString
                            && oldItem.flag == newItem.flag
            }
    }

    /**
     * Implemented by the fragment to open the reset confirmation.
     */
    interface OnClickListener {
        fun onComponentChangedClicked(data: DeviceDetailsViewModel.MaintenanceWithStatus)
    }
}
