/*
 * Shows a disconnect confirmation popup: cancel just closes it, while disconnect closes it with a
 * result code that the launching activity checks before disconnecting.
 */
package net.dormebex.itaevo.ui.device_connection

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import net.dormebex.itaevo.R

class BleDisconnectPopupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ble_disconnect_popup)

        findViewById<AppCompatButton>(R.id.btn_cancel).setOnClickListener { finish() }
        findViewById<AppCompatButton>(R.id.btn_disconnect).setOnClickListener {
            setResult(RESULT_DISCONNECT_CODE)
            finish()
        }
    }

    companion object {
        /**
         * Keep equal to the launcher's own disconnect code (also 999), because that is the only
         * result it acts on.
         */
        private const val RESULT_DISCONNECT_CODE = 999
    }
}
