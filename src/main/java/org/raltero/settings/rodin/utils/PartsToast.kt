/*
 * Shows short toasts from a string resource or from text, resolving the resource through the given
 * context first.
 */
package org.raltero.settings.rodin.utils

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes

object PartsToast {
    fun show(context: Context, @StringRes resId: Int) = show(context, context.getString(resId))

    fun show(context: Context, text: CharSequence) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
    }
}
