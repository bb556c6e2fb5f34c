// Stand-in for Firebase Crashlytics, a cloud crash-reporting service that is not rebuilt here: the
// four members that CrashReporting calls, logging to the local log instead of sending reports.
package com.google.firebase.crashlytics

import android.util.Log

class FirebaseCrashlytics private constructor() {

    private var collectionEnabled = true

    fun setCrashlyticsCollectionEnabled(enabled: Boolean) {
        collectionEnabled = enabled
    }

    fun recordException(throwable: Throwable) {
        if (collectionEnabled) Log.w(TAG, "Non-fatal exception", throwable)
    }

    fun log(message: String) {
        if (collectionEnabled) Log.i(TAG, message)
    }

    companion object {
        private const val TAG = "Crashlytics"
        private val instance = FirebaseCrashlytics()

        @JvmStatic
        fun getInstance(): FirebaseCrashlytics = instance
    }
}
