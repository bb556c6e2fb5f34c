/*
 * Base for the Robolectric app tests. It builds the app's activities from the intents they really
 * start, so a test can walk from one screen to the next. It also wraps the scan-and-tap path that
 * leads to the connection popup and then the device details. endProcess runs after every test: it
 * stops the firmware server if one was started and ends Phone's process.
 */
package net.dormebex.itaevo

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.children
import androidx.recyclerview.widget.RecyclerView
import net.dormebex.itaevo.ui.device_connection.BleConnectionLoadingPopupActivity
import net.dormebex.itaevo.ui.device_details.DeviceDetailsActivity
import net.dormebex.itaevo.ui.scan.ScanDevicesListActivity
import net.dormebex.stubs.FirmwareServer
import net.dormebex.stubs.Machine
import net.dormebex.stubs.Phone
import net.dormebex.stubs.PhoneServices
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

/**
 * Runs the program in its host with the stand-ins: the machine, the phone's part and, when asked,
 * the firmware server.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneServices::class])
abstract class AppTestBase {
    protected val application: Application get() = RuntimeEnvironment.getApplication()
    protected val machine = Machine("AA:BB:CC:00:00:01", "ITA-EVO 0001")
    /**
     * Stays null unless a test calls startFirmwareServer.
     */
    private var server: FirmwareServer? = null

    @After
    fun endProcess() {
        server?.stop()
        Phone.endProcess()
    }

    protected fun startFirmwareServer(folder: File = File("stubs/firmware")) {
        // The server gets the folder and the URI read from the app's apiEndpoint string.
        server = FirmwareServer(folder, URI(application.getString(R.string.apiEndpoint))).start()
    }

    /**
     * Starting from the launch intent also checks that the scan screen is the launcher activity;
     * any other type fails with a cast error.
     */
    protected fun startLauncher(): ScanDevicesListActivity =
        launch(application.packageManager.getLaunchIntentForPackage(application.packageName)!!)

    @Suppress("UNCHECKED_CAST")
    protected fun <T : Activity> launch(intent: Intent): T =
        Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<T>, intent).setup().get()

    /** Launches the activity that [from] asked to start last. */
    protected fun <T : Activity> next(from: Activity): T = launch(shadowOf(from).nextStartedActivity)

    protected fun rows(list: RecyclerView): List<View> {
        // A manual measure and layout at 1080 by 1920 makes the RecyclerView lay out its rows
        // before its children are read.
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        return list.children.toList()
    }

    protected fun <T : View> Activity.view(id: Int): T = findViewById<T>(id)!!

    protected fun Activity.text(id: Int) = view<TextView>(id).text.toString()

    /** Scan and tap the machine: the connection popup that opens. */
    protected fun tapMachine(): BleConnectionLoadingPopupActivity {
        // Both are installed before the launcher starts, so the scan it begins can find the
        // machine.
        machine.install()
        Phone.install()
        val scan = startLauncher()
        // Asserting runUntil's result makes a scan that never lists the machine fail here rather
        // than at first().
        assertTrue(Phone.runUntil { rows(scan.view(R.id.rv_ble_devices)).isNotEmpty() })
        rows(scan.view(R.id.rv_ble_devices)).first().performClick()
        return next(scan)
    }

    /** Tap the machine and wait for the connection popup to open the device details. */
    protected fun openDetails(): DeviceDetailsActivity {
        val popup = tapMachine()
        // peekNextStartedActivity leaves the intent in place for next() to take.
        assertTrue(Phone.runUntil { shadowOf(popup).peekNextStartedActivity() != null })
        return next(popup)
    }
}
