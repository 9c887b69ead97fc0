/*
 * Handles back navigation for launcher mode and draws the back-swipe feedback. A remembered
 * BackNavigationState receives key events from the focused host and, when one is given, from a
 * window key handler; backNavigationInput also sends it scroll and press pointer events in the
 * Initial pass and consumes the ones it handles. Key events reach the state only after
 * backNavigationInput has attached its focusRequester. BackSwipeIndicator reads its progress
 * lambda while drawing and maps it to visuals through BackSwipe.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.TileMode
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.onPointerEvent
import androidx.compose.ui.unit.dp
import com.gardeto.launcher.theme.TickAccent

/**
 * Back navigation for launcher mode. Key events from the focused host (and, when given,
 * the window key handler) plus scroll and press pointer events are routed to
 * [BackNavigationState].
 */
@Composable
internal fun rememberBackNavigation(
    enabled: Boolean,
    onBack: () -> Unit,
    windowKeys: WindowKeyHandler? = null,
): BackNavigationState {
    // The state is created once with this scope and keeps it across recompositions.
    val scope = rememberCoroutineScope()
    val state = remember { BackNavigationState(scope) }
    // Both are reassigned on every recomposition, so the remembered state always uses the latest
    // flag and callback without being recreated.
    state.enabled = enabled
    state.onBack = onBack
    // Keyed on the handler so a new handler gets registered and the old one released through
    // BackNavigationDisposable.
    DisposableEffect(windowKeys, state) {
        // With a null handler nothing is registered, and BackNavigationDisposable receives null.
        windowKeys?.register(state::onKeyEvent)
        BackNavigationDisposable(windowKeys)
    }
    LaunchedEffect(Unit) {
        // requestFocus throws if focusRequester is not attached to a focusable node, for example
        // when backNavigationInput is missing. runCatching drops that failure instead of crashing
        // composition, and the request runs once each time this enters composition.
        runCatching { state.focusRequester.requestFocus() }
    }
    return state
}

/**
 * Draws the edge wash and chevron of the back swipe for the given progress.
 */
@Composable
fun BackSwipeIndicator(
    progress: () -> Float,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Progress is read inside the draw block, and zero or negative progress draws nothing.
            val current = progress()
            if (current <= 0f) return@Canvas

            // The wash gradient runs from washAlpha at the left edge, to 35% of it at 45% of the
            // wash width, to transparent at washWidth. For example, washAlpha 0.6 gives 0.21 at
            // the midpoint stop.
            val washWidth = size.width * BackSwipe.washWidthFraction(current)
            val washAlpha = BackSwipe.washAlpha(current)
            val ember = TickAccent.ember

            drawRect(
                brush = Brush.linearGradient(
                    colorStops = arrayOf(
                        0f to ember.copy(alpha = washAlpha),
                        0.45f to ember.copy(alpha = washAlpha * 0.35f),
                        1f to ember.copy(alpha = 0f),
                    ),
                    start = Offset.Zero,
                    end = Offset(washWidth, 0f),
                    tileMode = TileMode.Clamp,
                ),
                size = size.copy(width = washWidth),
            )
            // A solid 3dp strip along the left edge at the full wash alpha.
            drawRect(
                color = ember.copy(alpha = washAlpha),
                size = size.copy(width = 3.dp.toPx()),
            )

            val chevronAlpha = BackSwipe.chevronAlpha(current)
            // The wash can show while the chevron stays hidden.
            if (chevronAlpha <= 0f) return@Canvas

            // The chevron starts 26dp from the left edge and slides up to 16dp further; a
            // chevronSlide of 0.5 puts its center at 34dp, centered vertically.
            val centerX = 26.dp.toPx() + 16.dp.toPx() * BackSwipe.chevronSlide(current)
            val centerY = size.height * 0.5f
            val armed = BackSwipe.armed(current)
            // The circle's alpha scales with armed: at armed 0 it is 16% of chevronAlpha, and at
            // armed 1 it is the full chevronAlpha.
            drawCircle(
                color = ember.copy(alpha = chevronAlpha * (0.16f + 0.84f * armed)),
                radius = 17.dp.toPx(),
                center = Offset(centerX, centerY),
            )
            val arrowSize = 5.5.dp.toPx()
            val strokeWidth = 2.dp.toPx()
            // armed is clamped here for the colour blend from ember to emberOnEmber, though the
            // circle above uses it unclamped.
            val arrowColor = lerp(
                TickAccent.ember,
                TickAccent.emberOnEmber,
                armed.coerceIn(0f, 1f),
            ).copy(alpha = chevronAlpha)
            // The tip sits 1.4 arrowSizes left of center and the shaft spans 2.8, so with 5.5dp
            // the arrow runs from center−7.7dp to center+7.7dp, centered on the circle.
            val arrowStart = centerX - arrowSize * 1.4f
            // Upper head stroke, then the lower head and the shaft, all drawn from the tip.
            drawLine(
                color = arrowColor,
                start = Offset(arrowStart + arrowSize, centerY - arrowSize),
                end = Offset(arrowStart, centerY),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = arrowColor,
                start = Offset(arrowStart, centerY),
                end = Offset(arrowStart + arrowSize, centerY + arrowSize),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = arrowColor,
                start = Offset(arrowStart, centerY),
                end = Offset(arrowStart + arrowSize * 2.8f, centerY),
                strokeWidth = strokeWidth,
                cap = StrokeCap.Round,
            )
        }
    }
}

/** Pointer events handled by [state] are consumed before the content sees them. */
@OptIn(ExperimentalComposeUiApi::class)
internal fun Modifier.backNavigationInput(state: BackNavigationState): Modifier = this
    .onKeyEvent(state::onKeyEvent)
    .focusRequester(state.focusRequester)
    .focusable()
    .onPointerEvent(PointerEventType.Scroll, PointerEventPass.Initial) { event ->
        if (state.onScroll(event)) event.changes.forEach { it.consume() }
    }
    .onPointerEvent(PointerEventType.Press, PointerEventPass.Initial) { event ->
        if (state.onPress(event)) event.changes.forEach { it.consume() }
    }
