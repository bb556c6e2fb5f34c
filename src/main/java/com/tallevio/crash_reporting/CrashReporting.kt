/*
 * Sends crash reports and breadcrumb log messages to Firebase Crashlytics through static helpers;
 * init should run first so that debug builds turn collection off.
 */
package com.tallevio.crash_reporting

import com.google.firebase.crashlytics.FirebaseCrashlytics

class CrashReporting {

    companion object {
        fun init(debugBuild: Boolean) {
            // Disable Crashlytics collection for debug builds
            FirebaseCrashlytics.getInstance()
                .setCrashlyticsCollectionEnabled(!debugBuild)
        }

        fun recordException(e: Throwable) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }

        fun log(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }
    }

}
