/*
 * Sets up crash reporting and logging with the build's debug flag, then the Data and
 * BleCommunicationManager singletons, once when the application process starts.
 */
package net.dormebex.itaevo

import android.app.Application

import com.tallevio.crash_reporting.CrashReporting
import com.tallevio.logs.Logs

import net.dormebex.BleCommunicationManager
import net.dormebex.data.Data

class ItaEvoApplication: Application() {
    override fun onCreate() {
        super.onCreate()

        CrashReporting.init(BuildConfig.DEBUG)
        Logs.initialize(this, BuildConfig.DEBUG)
        Data.init(this)
        BleCommunicationManager.init(this)
    }
}
