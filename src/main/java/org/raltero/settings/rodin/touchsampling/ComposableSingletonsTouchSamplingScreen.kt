/*
 * Holds the fixed Compose content for the touch sampling screen's confirm and cancel buttons,
 * confirm dialog title and top bar. Each piece is a lambda stored once as a field of a singleton
 * object, so every read returns the same instance. The button lambdas take a RowScope receiver to
 * fit button content slots, while the others take none. Each one only reads string resources and
 * draws a Text or Icon, sharing no state.
 */
package org.raltero.settings.rodin.touchsampling

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import org.raltero.settings.rodin.R

object ComposableSingletonsTouchSamplingScreen {
    internal val confirmApplyButtonContent: @Composable RowScope.() -> Unit = @Composable {
        Text(text = stringResource(R.string.touch_sampling_confirm_apply))
    }

    internal val cancelButtonContent: @Composable RowScope.() -> Unit = @Composable {
        // Reads the cancel label from the platform's android.R strings rather than this app's
        // resources.
        Text(text = stringResource(android.R.string.cancel))
    }

    internal val confirmDialogTitle: @Composable () -> Unit = @Composable {
        Text(
            text = stringResource(R.string.touch_sampling_confirm_title),
            style = MaterialTheme.typography.headlineSmall
        )
    }

    internal val topBarTitle: @Composable () -> Unit = @Composable {
        // The title is kept to one line and cut with an ellipsis when it is too long for the bar.
        Text(
            text = stringResource(R.string.touch_sampling_title),
            overflow = TextOverflow.Ellipsis,
            maxLines = 1
        )
    }

    internal val navigationIcon: @Composable () -> Unit = @Composable {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.navigate_up)
        )
    }
}
