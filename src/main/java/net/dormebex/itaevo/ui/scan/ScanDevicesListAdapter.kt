/*
 * Shows scanned devices in a diffed list and passes taps on to an OnClickListener. Each row shows
 * the device's manufacturerDataString. DIFF_CALLBACK uses that same string for both identity and
 * contents, so two devices with equal strings count as the same unchanged item. The view holder
 * reports clicks through a SimpleClickListener wrapping this adapter, which leads to onItemClick.
 * onItemClick drops null data and calls the listener.
 */
package net.dormebex.itaevo.ui.scan

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.tallevio.recyclerview.utils.ClickableViewHolderV2
import net.dormebex.ble.BluetoothDeviceWithManufacturerData
import net.dormebex.itaevo.R

class ScanDevicesListAdapter(
    private val clickListener: OnClickListener?,
) : ListAdapter<BluetoothDeviceWithManufacturerData, ScanDevicesListAdapter.ScanDevicesListViewHolder>(DIFF_CALLBACK),
    ClickableViewHolderV2.SimpleClickViewHolderInterface<BluetoothDeviceWithManufacturerData> {

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<BluetoothDeviceWithManufacturerData>() {
            override fun areItemsTheSame(
                oldItem: BluetoothDeviceWithManufacturerData,
                newItem: BluetoothDeviceWithManufacturerData,
            ) = oldItem.manufacturerDataString == newItem.manufacturerDataString

            // This repeats the identity check, so a matched item is never reported as changed when
            // other fields differ.
            override fun areContentsTheSame(
                oldItem: BluetoothDeviceWithManufacturerData,
                newItem: BluetoothDeviceWithManufacturerData,
            ): Boolean {
                return (oldItem.manufacturerDataString == newItem.manufacturerDataString)
            }
        }
    }

    class ScanDevicesListViewHolder(
        itemView: View,
        listener: ClickableViewHolderV2.ClickViewHolderInterface<BluetoothDeviceWithManufacturerData>,
    ) : ClickableViewHolderV2<BluetoothDeviceWithManufacturerData>(itemView, listener) {

        override fun bind(data: BluetoothDeviceWithManufacturerData?) {
            super.bind(data)
            // super.bind is called even for null. A null item leaves the text from any earlier
            // binding on the row.
            data ?: return
            itemView.findViewById<TextView>(R.id.tv_system_id).text = data.manufacturerDataString
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScanDevicesListViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.adapter_ble_device_item, parent, false)
        // The adapter itself is passed as the click target, so row clicks come back to onItemClick
        // below.
        return ScanDevicesListViewHolder(
            view,
            ClickableViewHolderV2.SimpleClickListener(this),
        )
    }

    override fun onBindViewHolder(holder: ScanDevicesListViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    /**
     * Taps on null items are ignored, and a null clickListener turns every tap into a no-op.
     */
    override fun onItemClick(data: BluetoothDeviceWithManufacturerData?) {
        data ?: return
        clickListener?.onDeviceClicked(data)
    }

    interface OnClickListener {
        fun onDeviceClicked(data: BluetoothDeviceWithManufacturerData)
    }
}
