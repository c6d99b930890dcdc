package org.raltero.settings.rodin.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween

/** Animation specs shared by the screens. */
object Motion {
    /** Slides between navigation destinations. */
    fun <T> navSpatialSpec(): FiniteAnimationSpec<T> = tween(400, easing = FastOutSlowInEasing)

    /** Fades that go with the navigation slides. */
    fun <T> navEffectsSpec(): FiniteAnimationSpec<T> = tween(200, easing = LinearEasing)

    /** A check mark appearing. */
    fun <T> checkFadeInSpec(): FiniteAnimationSpec<T> = tween(150, easing = LinearEasing)

    /** A check mark disappearing. */
    fun <T> checkFadeOutSpec(): FiniteAnimationSpec<T> = tween(90, easing = LinearEasing)
}
