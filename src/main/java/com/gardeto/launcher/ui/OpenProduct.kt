package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState

internal suspend fun openProduct(morphProgress: Animatable<Float, AnimationVector1D>, destination: LauncherPage.Product, page: MutableState<LauncherPage>, morphState: MutableState<Morph?>) {
    // Restart from 0 so leftover progress from an earlier morph never skips the first half.
    morphProgress.snapTo(0f)

    // Give the card's ripple a short lead before the page-level morph starts.
    PageMorph.awaitRippleLead()
    morphProgress.animateTo(1f, tween(480, easing = FastOutSlowInEasing)) {
        // Swap the real page partway through the transition.
        if (value >= 0.5f && page.value != destination) page.value = destination
    }

    // Set again after the animation, because the in-frame swap only runs if a frame reaches 0.5.
    // If the animation is cancelled, animateTo throws before this line.
    page.value = destination
    morphState.value = null
}
