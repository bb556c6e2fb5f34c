/*
 * Renders a list of Fault items as rows that show a description and a count. As a ListAdapter it
 * diffs each submitted list with DIFF_CALLBACK and rebinds only the rows that changed. Each
 * holder's clicks go through SimpleClickListener back to this adapter's onItemClick, which ignores
 * them.
 */
package net.dormebex.itaevo.ui.device_details.faults

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import com.tallevio.recyclerview.utils.ClickableViewHolderV2
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.Fault

class FaultsItemsListAdapter :
    ListAdapter<Fault, FaultsItemsListAdapter.FaultItemsListViewHolder>(DIFF_CALLBACK),
    ClickableViewHolderV2.SimpleClickViewHolderInterface<Fault> {
    companion object {
        /**
         * A fault whose count changes keeps its identity through its description, so its row is
         * rebound in place rather than removed and reinserted. Two faults that share a description
         * in one list are treated as the same item.
         */
        val DIFF_CALLBACK: DiffUtil.ItemCallback<Fault> =
            object : DiffUtil.ItemCallback<Fault>() {
                // Detects if items are the same. The fault description is used to identify an item.
                override fun areItemsTheSame(oldItem: Fault, newItem: Fault): Boolean {
                    return oldItem.faultDesc == newItem.faultDesc
                }

                // Detects if the contents of an item changed. Relevant fields are compared.
                override fun areContentsTheSame(oldItem: Fault, newItem: Fault): Boolean {
                    return oldItem.faultDesc == newItem.faultDesc
                            && oldItem.faultNum == newItem.faultNum
                }
            }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FaultItemsListViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.adapter_fault_item, parent, false)

        // The adapter itself is handed to the listener, which is how row clicks reach onItemClick.
        return FaultItemsListViewHolder(
            itemView = view,
            listener = ClickableViewHolderV2.SimpleClickListener(simpleInterface = this)
        )
    }

    override fun onBindViewHolder(holder: FaultItemsListViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    override fun onItemClick(data: Fault?) {
        // DO NOTHING
    }

    class FaultItemsListViewHolder(
        itemView: View,
        listener: ClickableViewHolderV2.ClickViewHolderInterface<Fault>
    ) : ClickableViewHolderV2<Fault>(view = itemView, listener = listener) {

        override fun bind(data: Fault?) {
            // The base bind runs before the null check, so it receives null items too. A null item
            // leaves the row's previous texts in place.
            super.bind(data)
            data ?: return
            itemView.findViewById<TextView>(R.id.tv_fault_title).text = data.faultDesc
            // The count is shown as plain decimal text, e.g. 3 becomes "3".
            itemView.findViewById<TextView>(R.id.tv_fault_qty).text = data.faultNum.toString()
        }

    }

}
