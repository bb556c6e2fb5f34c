/*
 * Drives DeviceDetailsActivity against the `machine` that AppTestBase provides, over three
 * screens: the settings controls, the faults tab and the maintenance tab. Each test opens the
 * details, switches tabs through the bottom navigation where needed, and waits with Phone.runUntil
 * until the machine's data appears before asserting. Time only moves forward inside Phone.runUntil
 * and Phone.keepRunning, so every check on a value that arrives from the machine must follow one
 * of them. Commands are verified from the machine's side through `machine.received`, and results
 * are checked on screen.
 */
package net.dormebex.itaevo

import android.app.Activity
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity
import net.dormebex.itaevo.ui.device_details.maintenance.ConfirmComponentChangedPopupActivity
import net.dormebex.itaevo.ui.device_details.maintenance.ResetSentPopupActivity
import net.dormebex.stubs.Phone
import net.dormebex.wdprotocol.models.Message.Srv.SrvIdApplication.Opc
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu

class SettingsFaultsMaintenanceTest : AppTestBase() {

    /**
     * Reads the lock state from the resource id that the view's background drawable was created
     * from, so locked and unlocked show up as ic_locked_btn and ic_unlocked_btn.
     */
    private fun DeviceDetailsActivity.lockDrawable(id: Int) = shadowOf(view<View>(id).background).createdFromResId

    private fun DeviceDetailsActivity.tap(id: Int) = view<View>(id).performClick()

    @Test
    fun theSettingsShowTheStateAndTheControlsSendTheirCommands() {
        val details = openDetails()
        // The first value to wait for is the traction value. Once it reads "3", the machine's
        // first state has reached the screen, so the assertions that follow can read the rest of
        // that state without waiting again.
        assertTrue(Phone.runUntil { details.text(R.id.tv_traction_value) == "3" })
        assertEquals("Mode: Automatic", details.text(R.id.tv_mode_status))
        assertEquals("System id: A7X2", details.text(R.id.tv_system_id))
        assertEquals("5", details.text(R.id.tv_welding_value))
        assertEquals(View.VISIBLE, details.view<View>(R.id.img_check_automatic_mode).visibility)
        assertEquals(View.GONE, details.view<View>(R.id.img_check_soft_mode).visibility)
        assertEquals(R.drawable.ic_unlocked_btn, details.lockDrawable(R.id.btn_total_lock))
        // The battery icon is a drawable whose level is set directly from the machine's battery
        // value, so the two must be equal.
        assertEquals(machine.battery, details.view<ImageView>(R.id.img_battery_status).drawable.level)

        // Five taps in a row, each sending one command. Only the last one's effect is awaited, so
        // the earlier ones are checked after it. Traction goes from 3 to 4 after the plus, welding
        // from 5 to 4 after the minus, and the total lock from unlocked to locked, while the
        // tension lock stays unlocked.
        details.tap(R.id.btn_manual_mode)
        details.tap(R.id.btn_tension_plus)
        details.tap(R.id.btn_welding_minus)
        details.tap(R.id.btn_total_lock)
        details.tap(R.id.btn_soft_mode)
        assertTrue(Phone.runUntil { details.text(R.id.tv_mode_status) == "Mode: Man-SOFT" })
        assertEquals("4", details.text(R.id.tv_traction_value))
        assertEquals("4", details.text(R.id.tv_welding_value))
        assertEquals(R.drawable.ic_locked_btn, details.lockDrawable(R.id.btn_total_lock))
        assertEquals(R.drawable.ic_unlocked_btn, details.lockDrawable(R.id.btn_tension_lock))
        assertEquals(View.VISIBLE, details.view<View>(R.id.img_check_manual_mode).visibility)
        assertEquals(View.VISIBLE, details.view<View>(R.id.img_check_soft_mode).visibility)

        // Tapping the tension level opens a PopupMenu with one item per traction level. The click
        // listener is then called directly through the Robolectric shadow.
        details.tap(R.id.ll_tension_lvl)
        val menu = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(machine.tractionLevels, menu.menu.size())
        shadowOf(menu).onMenuItemClickListener.onMenuItemClick(menu.menu.getItem(1))
        // Item index 1 is sent to the machine as limit 1 but displayed as "2", so the screen shows
        // the limit one higher than the value stored.
        assertTrue(Phone.runUntil { details.text(R.id.tv_tension_limit_value) == "2" })
        assertEquals(1, machine.tractionLimit)
        // Compares opcodes in the order the machine received them, after dropping the four read
        // requests that the screen sends on its own. What remains must be exactly one command per
        // tap and menu choice, in tap order.
        assertEquals(
            listOf(Opc.REQ_OPC_SET_SYS_MODE, Opc.REQ_INC_TRAC_LEVEL, Opc.REQ_OPC_DEC_WELD_LVL, Opc.REQ_OPC_TGL_SYS_LOCK, Opc.REQ_OPC_TGL_SOFT_MODE, Opc.REQ_OPC_SET_TRAC_LIMIT).map { it.opc },
            machine.received.map { it.opc }.filter { it !in listOf(Opc.REQ_APPDATA, Opc.REQ_CONF_DATA, Opc.REQ_METADATA_DRIVE, Opc.REQ_METADATA_PANEL).map { it.opc } }
        )
    }

    @Test
    fun theFaultsTabShowsTheCountersAndTheirTotal() {
        val details = openDetails()
        // Selecting the menu item switches the fragment. keepRunning(100) lets that switch
        // complete before rv_faults is looked up.
        details.view<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceFaultsFragment
        Phone.keepRunning(100)
        val list = details.view<RecyclerView>(R.id.rv_faults)
        assertTrue(Phone.runUntil { rows(list).size == 5 })

        assertEquals("${machine.faults.sum()}", details.text(R.id.tv_faults_total_value))
        assertEquals("System id: A7X2", details.text(R.id.tv_system_id))
        // Only the shape is checked, two digits in each of three fields, because the value depends
        // on the clock.
        assertTrue(details.text(R.id.tv_hour).matches(Regex("\\d\\d:\\d\\d:\\d\\d")))
        val shown = rows(list).map { it.findViewById<TextView>(R.id.tv_fault_title).text.toString() to it.findViewById<TextView>(R.id.tv_fault_qty).text.toString() }
        // Rows appear in this fixed title order, each paired with the machine's counter at the
        // same index.
        assertEquals(listOf("Hall sensor", "Motor short circuit", "Servo", "Welding", "Temperature").zip(machine.faults.map { "$it" }), shown)
    }

    @Test
    fun aFlaggedPartIsResetOnlyAfterItIsConfirmed() {
        val details = openDetails()
        details.view<BottomNavigationView>(R.id.bottom_navbar).selectedItemId = R.id.deviceMaintenanceFragment
        Phone.keepRunning(100)
        val list = details.view<RecyclerView>(R.id.rv_components)
        assertTrue(Phone.runUntil { rows(list).size == machine.maintenanceParts.size })
        val alerts = rows(list).map { it.findViewById<View>(R.id.cl_changed_alert).visibility }
        // Only the part at index 1 is flagged, so only its row shows the changed alert.
        assertEquals(listOf(View.GONE, View.VISIBLE, View.GONE), alerts)
        assertEquals("${machine.cycles}", details.text(R.id.tv_cycles_value))

        // Clicks the flagged row's alert and takes the request for the popup. The same start is
        // also drained from the plain started-activity queue, so that later checks see only new
        // starts. The helper then runs the popup, presses `choice` and hands the popup's result
        // back to the details with the original intent, so the details handles it as the reply to
        // its own request.
        fun confirmPopup(choice: Int): Int {
            rows(list)[1].findViewById<View>(R.id.cl_changed_alert).performClick()
            val request = shadowOf(details).nextStartedActivityForResult
            shadowOf(details).nextStartedActivity
            val popup = launch<ConfirmComponentChangedPopupActivity>(request.intent)
            // The popup names the part, here "Torch".
            assertTrue(popup.view<TextView>(R.id.tv_connection_subtitle).text.contains("Torch"))
            popup.view<View>(choice).performClick()
            shadowOf(details).receiveResult(request.intent, shadowOf(popup).resultCode, shadowOf(popup).resultIntent)
            return shadowOf(popup).resultCode
        }

        // Cancelling must change nothing. After 500 ms the flag is still set and the details has
        // started no other activity.
        assertEquals(Activity.RESULT_CANCELED, confirmPopup(R.id.btn_cancel))
        Phone.keepRunning(500)
        assertTrue(machine.maintenanceFlags[1])
        assertEquals(null, shadowOf(details).peekNextStartedActivity())

        // Confirming makes the details open ResetSentPopupActivity, which finishes when its button
        // is pressed.
        assertEquals(Activity.RESULT_OK, confirmPopup(R.id.btn_confirm))
        val resetSent = launch<ResetSentPopupActivity>(shadowOf(details).nextStartedActivity)
        resetSent.view<View>(R.id.btn_confirm).performClick()
        assertTrue(resetSent.isFinishing)
        assertTrue(Phone.runUntil { rows(list)[1].findViewById<View>(R.id.cl_changed_alert).visibility == View.GONE })
        assertFalse(machine.maintenanceFlags[1])
        // Exactly one reset was sent. Its single payload byte is 1, the same index as the
        // confirmed row.
        assertEquals(listOf<Byte>(1), machine.received.filter { it.opc == Opc.REQ_OPC_RESET_CYCLE_CNT.opc }.map { it.payload.single() })
    }
}
