package org.raltero.settings.rodin.thermal

import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.core.graphics.drawable.toBitmap

// Loads a package's application icon as an ImageBitmap. A package with no
// resolvable icon yields null instead of throwing, hence runCatching.
internal fun loadAppIcon(context: Context, packageName: String): ImageBitmap? =
    runCatching {
        // runCatching also covers toBitmap, which fails on a drawable with no intrinsic size, so
        // that case yields null too.
        context.packageManager
            .getApplicationIcon(packageName)
            .toBitmap()
            .asImageBitmap()
    }.getOrNull()
