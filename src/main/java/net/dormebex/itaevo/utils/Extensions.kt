package net.dormebex.itaevo.utils

import android.content.res.Configuration
import android.view.HapticFeedbackConstants
import android.view.View
import java.util.Locale

fun Configuration.getFirstLocaleOrDefault(): Locale =
    if (locales.isEmpty) Locale.getDefault() else locales.get(0)

/**
 * A click listener that gives a haptic feedback before running the action.
 */
fun View.hapticOnClickListener(action: (View) -> Unit) {
    setOnClickListener {
        it.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        action(it)
    }
}
