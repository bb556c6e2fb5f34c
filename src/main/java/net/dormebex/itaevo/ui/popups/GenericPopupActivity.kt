/*
 * Shows a popup with a title and a message and closes it when the user presses confirm. Callers
 * build the launch Intent with getIntent, which packs a Parcelable Arguments into the extras.
 * onCreate reads those arguments lazily and fills both text views. For each text, a string
 * resource id takes priority over the plain string.
 */
package net.dormebex.itaevo.ui.popups

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import net.dormebex.itaevo.R

/**
 * This is a multi-purpose popups where we can pass a title or a message or both
 * and we just show it to the user till he confirms (press on the confirm button)
 * */
class GenericPopupActivity : AppCompatActivity() {
    companion object {
        private const val KEY_ARGUMENTS = "KEY_ARGUMENTS"

        fun getIntent(context: Context, arguments: Arguments): Intent {
            val i = Intent(context, GenericPopupActivity::class.java)
            i.putExtra(KEY_ARGUMENTS, arguments)
            return i
        }
    }

    /**
     * This is first read in onCreate, once the launch intent exists. If the intent has no extra,
     * it throws, so the activity must be started with an intent built by getIntent.
     */
    private val arguments: Arguments by lazy {
        intent.getParcelableExtra(KEY_ARGUMENTS) ?: throw RuntimeException("You should provide extras")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_generic_popup)

        findViewById<TextView>(R.id.text_title).text = arguments.getTitleValue(this)
        findViewById<TextView>(R.id.text_message).text = arguments.getMessageValue(this)
        findViewById<AppCompatButton>(R.id.btn_confirm).setOnClickListener { finish() }
    }

    class Arguments(
        private val title: String = "",
        private val titleRes: Int? = null,
        private val message: String = "",
        private val messageRes: Int? = null,
    ) : Parcelable {
        /**
         * With titleRes set, title is ignored. With neither set, the result is the empty default.
         */
        fun getTitleValue(context: Context): String =
            titleRes?.let { context.resources.getString(it) } ?: title

        fun getMessageValue(context: Context): String =
            messageRes?.let { context.resources.getString(it) } ?: message

        override fun describeContents(): Int = 0

        /**
         * Each nullable id is written as a flag and then the value: null gives 0, and 5 gives 1
         * then 5. The field order must match createFromParcel.
         */
        override fun writeToParcel(parcel: Parcel, flags: Int) =
            with(parcel) {
                writeString(title)
                titleRes?.let {
                    writeInt(1)
                    writeInt(titleRes)
                } ?: writeInt(0)
                writeString(message)
                messageRes?.let {
                    writeInt(1)
                    writeInt(messageRes)
                } ?: writeInt(0)
            }

        companion object CREATOR : Parcelable.Creator<Arguments> {
            override fun createFromParcel(parcel: Parcel) =
                with(parcel) {
                    // Reads happen in the same order as writeToParcel. The second readInt runs
                    // only after a nonzero flag, so an absent id takes up one int. The `!!` relies
                    // on writeString having received the non-null properties.
                    Arguments(
                        readString()!!,
                        if (readInt() == 0) null else readInt(),
                        readString()!!,
                        if (readInt() == 0) null else readInt(),
                    )
                }

            override fun newArray(size: Int): Array<Arguments?> = arrayOfNulls(size)
        }
    }
}
