/*
 * Shows a confirmation popup for one maintenance entry and reports the user's answer to the
 * caller. The entry arrives as a Parcelable extra under KEY_DATA, and its maintenanceString fills
 * the message. On confirm the same entry is returned under the same key with RESULT_OK, while
 * cancel and back return RESULT_CANCELED. Contract covers both directions: createIntent builds the
 * launch intent through getIntent, and parseResult maps the returned code and intent to Result.Ok
 * or Result.Cancel.
 */
package net.dormebex.itaevo.ui.device_details.maintenance

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContract
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import kotlinx.parcelize.Parcelize
import kotlinx.parcelize.parcelableCreator
import net.dormebex.itaevo.R
import net.dormebex.itaevo.ui.device_details.DeviceDetailsViewModel.MaintenanceWithStatus

class ConfirmComponentChangedPopupActivity : AppCompatActivity() {

    companion object {
        /**
         * The same key carries the entry into the activity and back out in the result intent.
         */
        private const val KEY_DATA = "KEY_DATA"

        fun getIntent(
            context: Context,
            input: MaintenanceWithStatus
        ): Intent {
            return Intent(context, ConfirmComponentChangedPopupActivity::class.java)
                .also { it.putExtra(KEY_DATA, input) }
        }
    }

    /**
     * Read lazily on its first access in onCreate, so a launch without the extra throws
     * RuntimeException there.
     */
    private val arguments: MaintenanceWithStatus by lazy {
        intent.getParcelableExtra(KEY_DATA) ?: throw RuntimeException("You should provide extras")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_device_maintenance_confirm_component_changed_popup)

        findViewById<TextView>(R.id.tv_connection_subtitle).text =
            getString(
                R.string.maintenance_confirm_component_changed_popup_message,
                arguments.maintenanceString
            )

        findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener {
            // No result intent is set, so parseResult sees a null intent and yields Cancel.
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
        findViewById<AppCompatButton>(R.id.btn_confirm).setOnClickListener {
            // The entry is echoed back so the caller learns which maintenance item was confirmed.
            setResult(Activity.RESULT_OK, Intent().also {
                it.putExtra(KEY_DATA, arguments)
            })
            finish()
        }
    }

    override fun onBackPressed() {
        // Back also reports cancellation, matching the cancel button.
        setResult(Activity.RESULT_CANCELED)
        super.onBackPressed()
    }

    class Contract: ActivityResultContract<MaintenanceWithStatus, Contract.Result>() {

        sealed class Result: Parcelable {
            /**
             * Writes only the wrapped entry's fields, with no tag of its own, so CREATOR must read
             * them back with the entry's own creator in the same order.
             */
            class Ok(val data: MaintenanceWithStatus): Result() {
                override fun describeContents(): Int {
                    return 0
                }
                override fun writeToParcel(dest: Parcel, flags: Int) {
                    data.writeToParcel(dest, flags)
                }
                companion object {
                    // Parcelable features stuff  ↓↓↓
                    @JvmField
                    val CREATOR: Parcelable.Creator<Ok> = object : Parcelable.Creator<Ok> {
                        override fun createFromParcel(parcel: Parcel) = Ok(parcelableCreator<MaintenanceWithStatus>().createFromParcel(parcel))
                        override fun newArray(size: Int): Array<Ok?> = arrayOfNulls(size)
                    }
                    // Parcelable features stuff  ↑↑↑
                }
            }

            @Parcelize
            object Cancel: Result()
        }

        override fun createIntent(
            context: Context,
            input: MaintenanceWithStatus?
        ): Intent {
            // A null input throws instead of launching.
            return input
                ?.let { getIntent(context, input) }
                ?: throw RuntimeException("You should provide extras")
        }

        /**
         * Every outcome other than RESULT_OK with the entry present becomes Cancel. Confirm gives
         * RESULT_OK plus the extra and so Ok(entry), while cancel or back give RESULT_CANCELED
         * with a null intent and so Cancel.
         */
        override fun parseResult(resultCode: Int, intent: Intent?): Result {
            return intent
                ?.let {
                    when (resultCode) {
                        Activity.RESULT_OK -> {
                            it.getParcelableExtra<MaintenanceWithStatus?>(KEY_DATA)
                                ?.let { Result.Ok(data = it) }
                                ?: Result.Cancel
                        }
                        else -> Result.Cancel
                    }
                }
                ?: Result.Cancel
        }

    }
}
