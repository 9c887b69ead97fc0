package com.gardeto.launcher.ui

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/**
 * Shared by the button shape and the halo so the glow follows the same rounded corners.
 */
private val AUTH_CORNER = 9.dp
private val AUTH_HOVER_LIFT = 1.dp
/**
 * The halo spreads 10 dp beyond the button edge at full glow.
 */
private val AUTH_HALO_OUTSET = 10.dp

// Returns 1.0 while the button is hovered (and enabled), 0.0 otherwise, animated with a tween.
@Composable
private fun authHoverGlow(interaction: MutableInteractionSource, enabled: Boolean): State<Float> {
    // Hover state is collected only while enabled, so a disabled button never glows even if the
    // pointer rests on it.
    val hovered = if (enabled) interaction.collectIsHoveredAsState().value else false
    // The tween eases the glow between 0 and 1 over 220 ms; halfway through, colors sit near the
    // midpoint of each lerp.
    return animateFloatAsState(
        targetValue = if (hovered) 1f else 0f,
        animationSpec = tween(durationMillis = 220, easing = FastOutSlowInEasing),
        label = "auth-button-hover",
    )
}

// Lifts the button slightly and shows the ember halo beneath it as the hover glow rises.
private fun Modifier.authHover(glow: () -> Float): Modifier =
    graphicsLayer { translationY = -AUTH_HOVER_LIFT.toPx() * glow() }
        .emberHalo(AUTH_CORNER, AUTH_HALO_OUTSET, 0.45f, glow)

/**
 * "Log in" — a quiet, bordered button. On hover its border and text warm to ember and a soft
 * ember glow lifts from beneath the button.
 */
@Composable
fun LoginButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = tickPalette
    // The same interaction source is handed to the button and to the hover glow, so the hover the
    // button sees drives the animation.
    val source = remember { MutableInteractionSource() }
    // Read through a lambda in the modifier so the lift and halo track the glow at draw time.
    val glow by authHoverGlow(source, enabled)
    val shape = RoundedCornerShape(AUTH_CORNER)
    // Border, wash and text all lerp by glow: at 0.5 the border is halfway from the palette border
    // to ember.
    OutlinedButton(
        onClick = onClick,
        modifier = modifier.authHover { glow },
        enabled = enabled,
        shape = shape,
        border = BorderStroke(1.dp, lerp(p.border, TickAccent.ember, glow)),
        colors = ButtonDefaults.outlinedButtonColors(
            // Ember wash whose alpha fades in with the hover glow.
            containerColor = TickAccent.emberWash.copy(
                alpha = TickAccent.emberWash.alpha * glow,
            ),
            contentColor = lerp(p.ink, TickAccent.ember, glow),
        ),
        interactionSource = source,
    ) {
        Text(text = label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}

/**
 * "Sign up" — the primary call to action, kept solid ember. On hover it brightens to emberHover
 * and a soft ember glow lifts from beneath it.
 */
@Composable
fun SignupButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val source = remember { MutableInteractionSource() }
    val glow by authHoverGlow(source, enabled)
    // Shares the login button's corner radius so both auth buttons line up.
    val shape = RoundedCornerShape(AUTH_CORNER)
    Button(
        onClick = onClick,
        modifier = modifier.authHover { glow },
        enabled = enabled,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            // Default ember at rest, brightening to emberHover on hover; onEmber ink either way.
            containerColor = lerp(TickAccent.ember, TickAccent.emberHover, glow),
            contentColor = TickAccent.emberOnEmber,
        ),
        interactionSource = source,
    ) {
        Text(text = label, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
    }
}
