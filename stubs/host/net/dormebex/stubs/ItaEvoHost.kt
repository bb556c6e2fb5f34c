// The start: runs the program in its host, Robolectric, with the stand-ins. It starts the firmware
// server, installs two machines and the phone's part, lets Robolectric create ItaEvoApplication from
// the manifest and launch the manifest's launcher activity, runs for a while and prints the screen.
package net.dormebex.stubs

import android.app.Activity
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import net.dormebex.itaevo.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.io.File
import java.net.URI

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PhoneServices::class])
class ItaEvoHost {

    @Test
    fun run() {
        val application = RuntimeEnvironment.getApplication()
        val server = FirmwareServer(File("stubs/firmware"), URI(application.getString(R.string.apiEndpoint))).start()
        Machine("AA:BB:CC:00:00:01", "ITA-EVO 0001").install()
        Machine("AA:BB:CC:00:00:02", "ITA-EVO 0002").install()
        Phone.install()

        val launcher = application.packageManager.getLaunchIntentForPackage(application.packageName)!!
        val activity = Robolectric.buildActivity(Class.forName(launcher.component!!.className).asSubclass(Activity::class.java), launcher).setup().get()
        Phone.keepRunning(2_000)

        println("${application.javaClass.simpleName} started ${activity.javaClass.simpleName}")
        val rows = activity.findViewById<RecyclerView>(R.id.rv_ble_devices)
        rows.measure(0, 0)
        rows.layout(0, 0, 1080, 1920)
        for (index in 0 until rows.childCount) {
            println("  machine: " + rows.getChildAt(index).findViewById<TextView>(R.id.tv_system_id).text)
        }
        server.stop()
    }
}
