/*
 * Writes a debug log line naming which ping attempt expired.
 */
package net.dormebex.firmwareupdate

import timber.log.Timber

internal fun logPingExpired(attempt: Int) {
    Timber.d("Ping request #$attempt expired")
}
