/*
 * Shows a power board's settings screen and turns taps into commands sent through the view model.
 * When the view is created, click handlers for the mode, lock, level and soft-mode buttons are
 * wired first. Live-data observers then refresh the clock, the board status and the limit pop-up
 * menus. Board levels and limits arrive zero-based and are shown one higher, and menu choices are
 * sent back one lower. Commands are sent without waiting for a reply, so buttons never change the
 * UI directly; what they show comes from the next board update the observer receives.
 */
package net.dormebex.itaevo.ui.device_details.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.res.ResourcesCompat
import java.text.SimpleDateFormat
import java.util.Date
import net.dormebex.itaevo.R
import net.dormebex.itaevo.data.PBConfiguration
import net.dormebex.itaevo.data.PowerBoard
import net.dormebex.itaevo.ui.device_details.BaseDeviceDetailsFragment
import net.dormebex.itaevo.utils.getFirstLocaleOrDefault
import net.dormebex.itaevo.utils.hapticOnClickListener
import net.dormebex.wdprotocol.CommandAssembler

/**
 * Keeps no state of its own: both the observed data and command sending go through viewModel from
 * BaseDeviceDetailsFragment.
 */
class DeviceSettingsFragment : BaseDeviceDetailsFragment() {

    //region Fragment lifecycle methods
    /**
     * Inflate the view
     *
     * @return inflated view
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_device_settings, container, false)
    }

    /**
     * Get the UI and behavior ready
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both steps call requireView(), which is valid here because onCreateView has already
        // returned a view.
        setBleCommands()
        loadData()
    }
    //endregion

    private fun loadData() {
        // The formatter is built once with the first configured locale and reused for every clock
        // tick.
        val locale = context?.resources?.configuration?.getFirstLocaleOrDefault()
        val timeFormatter = SimpleDateFormat("HH:mm:ss", locale)
        viewModel.currentTimeLiveData.observe(viewLifecycleOwner){
            val hourValueTv = requireView().findViewById<TextView>(R.id.tv_hour)
            // The value is treated as epoch milliseconds and printed in the device's default time
            // zone.
            hourValueTv.text = timeFormatter.format(Date(it))
        }

        viewModel.appDataLiveData.observe(viewLifecycleOwner) {
            // Null values are skipped, so the last shown state stays on screen.
            if (it != null) initUI(it)
        }

        viewModel.confDataLiveData.observe(viewLifecycleOwner) {
            // Each non-null configuration re-installs both row listeners, replacing the previous
            // ones, so menus always use the latest level counts.
            if (it != null) context?.let { context -> setLimitMenus(it, context) }
        }
    }

    private fun initUI(powerBoard: PowerBoard) {
        // Returns without touching the views if the fragment is detached.
        val context = context ?: return

        //Mode information
        val modeTv = requireView().findViewById<TextView>(R.id.tv_mode_status)
        modeTv.text = getString(R.string.general_mode_placeholder, powerBoard.sysMode.getDescription(context))

        //Traction level
        val tractionLevelValueTv = requireView().findViewById<TextView>(R.id.tv_traction_value)
        // Levels are zero-based on the board, so a raw 0 shows as "1".
        tractionLevelValueTv.text = (powerBoard.tractionLvl + 1).toString()

        //Welding level
        val weldingLevelValueTv = requireView().findViewById<TextView>(R.id.tv_welding_value)
        weldingLevelValueTv.text = (powerBoard.weldingLvl + 1).toString()

        //System id
        val systemIdTv = requireView().findViewById<TextView>(R.id.tv_system_id)
        systemIdTv.text = getString(R.string.general_sysid_placeholder, powerBoard.systemId)

        //Battery level
        val batteryImageIv = requireView().findViewById<ImageView>(R.id.img_battery_status)
        batteryImageIv.setImageLevel(powerBoard.batteryLvl)

        //Automatic mode check
        val autoModeImgIv = requireView().findViewById<ImageView>(R.id.img_check_automatic_mode)
        // Each mode check covers both the plain and the soft variant of that mode; whether soft
        // mode is on is shown separately by the soft-mode check below.
        autoModeImgIv.visibility =
            if (powerBoard.sysMode == PowerBoard.SysMode.AUTOMATIC || powerBoard.sysMode == PowerBoard.SysMode.SOFTAUTOMATIC) View.VISIBLE else View.GONE

        //Semi-automatic mode check
        val semiautoModeImgIv = requireView().findViewById<ImageView>(R.id.img_check_semiautomatic_mode)
        semiautoModeImgIv.visibility =
            if (powerBoard.sysMode == PowerBoard.SysMode.SEMIAUTOMATIC || powerBoard.sysMode == PowerBoard.SysMode.SOFTSEMIAUTOMATIC) View.VISIBLE else View.GONE

        //Manual mode check
        val manualModeImgIv = requireView().findViewById<ImageView>(R.id.img_check_manual_mode)
        manualModeImgIv.visibility =
            if (powerBoard.sysMode == PowerBoard.SysMode.MANUAL || powerBoard.sysMode == PowerBoard.SysMode.SOFTMANUAL) View.VISIBLE else View.GONE

        //Tension limit
        val tensionLimitValueTv = requireView().findViewById<TextView>(R.id.tv_tension_limit_value)
        tensionLimitValueTv.text = (powerBoard.tractionLimit + 1).toString()

        //Welding limit
        val weldingLimitValueTv = requireView().findViewById<TextView>(R.id.tv_welding_limit_value)
        weldingLimitValueTv.text = (powerBoard.weldingLimit + 1).toString()

        //Soft mode
        val softModeCheckIv = requireView().findViewById<ImageView>(R.id.img_check_soft_mode)
        softModeCheckIv.visibility =
            if (powerBoard.softModeStatus) View.VISIBLE else View.GONE

        //Tension lock
        val tensionLockBtn = requireView().findViewById<AppCompatButton>(R.id.btn_tension_lock)
        // Lock state is shown only by swapping the button background, not by text or enabled
        // state.
        tensionLockBtn.background =
            if (powerBoard.tractionLockStatus) ResourcesCompat.getDrawable(context.resources, R.drawable.ic_locked_btn, null)
            else ResourcesCompat.getDrawable(context.resources, R.drawable.ic_unlocked_btn, null)

        //Welding lock
        val weldingLockBtn = requireView().findViewById<AppCompatButton>(R.id.btn_welding_lock)
        weldingLockBtn.background =
            if (powerBoard.weldingLockStatus) ResourcesCompat.getDrawable(context.resources, R.drawable.ic_locked_btn, null)
            else ResourcesCompat.getDrawable(context.resources, R.drawable.ic_unlocked_btn, null)

        //Total lock
        val totalLockBtn = requireView().findViewById<AppCompatButton>(R.id.btn_total_lock)
        totalLockBtn.background =
            if (powerBoard.systemLockStatus) ResourcesCompat.getDrawable(context.resources, R.drawable.ic_locked_btn, null)
            else ResourcesCompat.getDrawable(context.resources, R.drawable.ic_unlocked_btn, null)
    }

    private fun setLimitMenus(pbConfiguration: PBConfiguration, context: Context){
        //Tension limit menu
        requireView().findViewById<View>(R.id.ll_tension_lvl).hapticOnClickListener {
            // A new menu is built on every tap, anchored to the tapped row.
            val menu = PopupMenu(context, requireView().findViewById(R.id.ll_tension_lvl))
            // Items are titled "1" up to tractionLvls; if tractionLvls is below 1 the range is
            // empty and the menu opens with no items.
            for(i in 1..pbConfiguration.tractionLvls) menu.menu.add(i.toString())
            menu.show()

            // Setting the listener after show() still works, because it is only called later when
            // an item is picked.
            menu.setOnMenuItemClickListener {
                // The title is parsed back and lowered by one to match the zero-based display:
                // picking "3" sends 2.
                viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildSetTracLimit(it.title.toString().toInt() - 1))
                true
            }
        }

        //Welding limit menu
        requireView().findViewById<View>(R.id.ll_welding_lvl).hapticOnClickListener {
            val menu = PopupMenu(context, requireView().findViewById<View>(R.id.ll_welding_lvl))
            // Same scheme as the tension menu, bounded by weldingLvls.
            for(i in 1..pbConfiguration.weldingLvls) menu.menu.add(i.toString())
            menu.show()

            menu.setOnMenuItemClickListener {
                // Picking "1" sends 0, the lowest welding limit.
                viewModel.sendCommandWithoutResponse(
                    CommandAssembler.SrvIdApplication.buildSetWeldLimit(
                        it.title.toString().toInt() - 1
                    )
                )
                true
            }
        }
    }

    //region Send BLE commands
    private fun setBleCommands(){
        //Automatic mode
        requireView().findViewById<View>(R.id.btn_automatic_mode).hapticOnClickListener {
            // Mode codes follow button order: 0 for automatic, 1 for semi-automatic, 2 for manual.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildSetSysModeRequest(0))
        }

        //Semi-automatic mode
        requireView().findViewById<View>(R.id.btn_semiautomatic_mode).hapticOnClickListener {
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildSetSysModeRequest(1))
        }

        //Manual mode
        requireView().findViewById<View>(R.id.btn_manual_mode).hapticOnClickListener {
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildSetSysModeRequest(2))
        }

        //Tension lock
        requireView().findViewById<View>(R.id.btn_tension_lock).hapticOnClickListener {
            // A toggle request carries no target state, so the app never tracks the lock itself;
            // the new icon appears only after appDataLiveData delivers the board's updated status.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildToggleTracLockRequest())
        }

        //Tension level +
        requireView().findViewById<View>(R.id.btn_tension_plus).hapticOnClickListener {
            // Increment and decrement requests carry no level, and this code does not clamp them
            // against the configured limits.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildIncTracLevelRequest())
        }

        //Tension level -
        requireView().findViewById<View>(R.id.btn_tension_minus).hapticOnClickListener {
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildDecTracLevelRequest())
        }

        //Welding lock
        requireView().findViewById<View>(R.id.btn_welding_lock).hapticOnClickListener {
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildToggleWeldLockRequest())
        }

        //Welding level +
        requireView().findViewById<View>(R.id.btn_welding_plus).hapticOnClickListener {
            // Like the tension buttons, the shown welding level only changes when the next board
            // update arrives.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildIncWeldLevelRequest())
        }

        //Welding level -
        requireView().findViewById<View>(R.id.btn_welding_minus).hapticOnClickListener {
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildDecWeldLevelRequest())
        }

        //Soft mode
        requireView().findViewById<View>(R.id.btn_soft_mode).hapticOnClickListener {
            // Soft mode is toggled independently of the selected mode; its check icon reflects
            // softModeStatus from the next update.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildToggleSoftModeRequest())
        }

        //Total lock
        requireView().findViewById<View>(R.id.btn_total_lock).hapticOnClickListener {
            // The total lock button's icon follows systemLockStatus, separate from the tension and
            // welding locks.
            viewModel.sendCommandWithoutResponse(CommandAssembler.SrvIdApplication.buildToggleSysLockRequest())
        }
    }
    //endregion
}
