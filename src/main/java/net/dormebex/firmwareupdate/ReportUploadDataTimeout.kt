/*
 * Only logs the upload data timeout; it sets no service status.
 */
package net.dormebex.firmwareupdate

import timber.log.Timber

internal fun reportUploadDataTimeout() {
    Timber.d("Upload get data response timeout reached")
}
