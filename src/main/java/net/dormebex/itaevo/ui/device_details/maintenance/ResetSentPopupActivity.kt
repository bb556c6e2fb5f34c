package net.dormebex.itaevo.ui.device_details.maintenance

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import net.dormebex.itaevo.R

/**
 * Tells that the cycle-count reset was sent; its button closes it.
 */
class ResetSentPopupActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_reset_sent_popup)

        findViewById<AppCompatButton>(R.id.btn_confirm).setOnClickListener { finish() }
    }
}
