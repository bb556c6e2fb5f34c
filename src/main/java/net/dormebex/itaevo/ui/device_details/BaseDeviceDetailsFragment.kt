package net.dormebex.itaevo.ui.device_details

import androidx.fragment.app.Fragment

/**
 * All the fragments in a Device Details activity may inherit from this one.
 * It shares the activity's ViewModel with all fragments.
 */
open class BaseDeviceDetailsFragment : Fragment() {

    /**
     * Throws ClassCastException on first use outside DeviceDetailsActivity.
     */
    val viewModel by lazy { (activity as DeviceDetailsActivity).viewModel }
}
