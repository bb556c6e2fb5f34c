package com.tallevio.logs

import android.content.Context
import android.util.Log
import com.tallevio.crash_reporting.CrashReporting
import timber.log.Timber

object Logs {
    /**
     * Plants the Timber tree: every log on debug builds, otherwise info and above go to the crash
     * reports.
     */
    fun initialize(context: Context, debug: Boolean) {
        Timber.uprootAll()
        Timber.plant(if (debug) Timber.DebugTree() else CrashReportingTree())
    }

    private class CrashReportingTree : Timber.Tree() {
        override fun isLoggable(tag: String?, priority: Int) = priority >= Log.INFO

        override fun log(priority: Int, tag: String?, message: String, t: Throwable?) {
            CrashReporting.log(message)
            t?.let { CrashReporting.recordException(it) }
        }
    }
}
