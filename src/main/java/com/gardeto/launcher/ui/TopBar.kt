/*
 * Builds the launcher's top toolbar as a Compose layout: the brand mark and About link sit on the
 * left, the self-update button in the middle, and the account controls on the right, with a
 * divider along the bottom. Hover on the whole bar is collected once and passed down so the brand
 * mark spins. The self-update button chooses one state by priority: progress first, then checking,
 * then update available, otherwise nothing. The right side shows a dropdown account menu when
 * logged in, or login and signup buttons that are disabled while a sign-in is pending.
 */
package com.gardeto.launcher.ui

import androidx.compose.animation.animateColor
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsHoveredAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.model.Profile
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette
import com.gardeto.launcher.update.SelfUpdater

/** macOS title-bar inset only applies on macOS; elsewhere we pad to 22.dp. */
private val isMacOs = System.getProperty("os.name")?.contains("mac", ignoreCase = true) == true
/**
 * isMacOs is computed once, when this file's top-level values are first initialized; if the
 * os.name property is absent, the comparison with true gives false and the 22.dp padding is used.
 */
private val macTitleBarTopInset = 34.dp
private val topBarTopPadding = 22.dp

/**
 * Stateless apart from hover tracking: every piece of data comes in as a parameter and every
 * action goes out through a callback, so the caller owns login, profile and update state.
 */
@Composable
fun TopBar(
    loggedIn: Boolean,
    profile: Profile?,
    signingIn: Boolean,
    onLogIn: () -> Unit,
    onSignUp: () -> Unit,
    onLogOut: () -> Unit,
    onOpenSettings: () -> Unit,
    /** Opens the About screen. */
    onOpenAbout: () -> Unit,
    /** Opens the store home. */
    onGoHome: () -> Unit,
    // Self-update slot: the launcher's own updater surfaces here.
    /** True while the launcher is checking for a newer release. */
    checkingForUpdate: Boolean = false,
    /** True when a newer app version is available to download. */
    updateAvailable: Boolean = false,
    /** Current progress of an in-flight self-update download/install, or null when idle. */
    updateProgress: SelfUpdater.Progress? = null,
    /** Triggered by the "Update available" button. */
    onUpdateClick: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val p = tickPalette
    // Track toolbar hover so the brand mark can spin on mouse-over.
    val toolbarInteraction = remember { MutableInteractionSource() }
    // The hover source is attached to the full-width outer Row, so the brand mark spins whenever
    // the cursor is anywhere on the bar, not just over the mark.
    val toolbarHovered by toolbarInteraction.collectIsHoveredAsState()
    Box(modifier) {
        Row(
            Modifier
                .fillMaxWidth()
                .hoverable(toolbarInteraction)
                .padding(start = 24.dp, end = 24.dp, top = if (isMacOs) macTitleBarTopInset else topBarTopPadding, bottom = 18.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Both side rows take weight 1f, so they split the width left over after the update
            // button equally; this keeps the update button centered, and when it is hidden the two
            // halves meet in the middle.
            Row(Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                Brand(spinning = toolbarHovered, onClick = onGoHome)
                Spacer(Modifier.width(36.dp))
                AboutLink(onClick = onOpenAbout)
            }
            // Self-update button between brand and account cluster.
            SelfUpdateButton(
                checking = checkingForUpdate,
                updateAvailable = updateAvailable,
                progress = updateProgress,
                onClick = onUpdateClick,
            )
            Row(Modifier.weight(1f), horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
                // loggedIn and profile are independent, so AccountMenu is shown even when profile
                // is null and handles that case itself.
                if (loggedIn) AccountMenu(profile, onLogOut = onLogOut, onOpenSettings = onOpenSettings)
                else LoggedOutActions(signingIn, onLogIn, onSignUp)
            }
        }
        // The divider sits in the enclosing Box, aligned to its bottom, and the Row's 18.dp bottom
        // padding keeps the controls clear of it.
        HorizontalDivider(Modifier.align(Alignment.BottomCenter), thickness = 1.dp, color = p.border)
    }
}

/**
 * Self-update button for the launcher.
 * States:
 *   - hidden (not checking, no update)
 *   - "Checking…" during the initial check
 *   - "Update available" (glowing ember) when [updateAvailable] is true
 *   - "Downloading 42%" progress fill while downloading
 *   - "Verifying…" / "Restarting…" terminal phases
 */
@Composable
private fun SelfUpdateButton(
    checking: Boolean,
    updateAvailable: Boolean,
    progress: SelfUpdater.Progress?,
    onClick: () -> Unit,
) {
    val p = tickPalette
    // The same radius, shape and padding are shared by every state, so the button keeps its
    // corners and inner spacing as it moves between states; the radius is also given to the halo
    // so its corners follow the button's.
    val radius = 8.dp
    val shape = RoundedCornerShape(radius)
    val padding = PaddingValues(horizontal = 14.dp, vertical = 8.dp)

    // Drop OutlinedButton's minimum touch target so the button keeps a compact height.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides 0.dp) {
    // Branch order sets priority: any non-null progress wins even if updateAvailable is true. When
    // progress is null and both flags are false, no branch matches, nothing is emitted and the
    // middle of the bar takes no width.
    when {
        // Download in progress — fill bar
        progress != null -> {
            // Verifying and Restarting count as fully filled (1f); only Downloading has a partial
            // fill.
            val fraction = when (progress) {
                is SelfUpdater.Progress.Downloading -> {
                    // A totalBytes of zero or less gives 0f instead of dividing by it; otherwise
                    // the ratio is clamped, so bytesRead above totalBytes still fills at most
                    // 100%. Example: 3,000 of 12,000 bytes gives 0.25.
                    if (progress.totalBytes <= 0L) 0f
                    else (progress.bytesRead.toFloat() / progress.totalBytes.toFloat()).coerceIn(0f, 1f)
                }
                else -> 1f
            }
            // This when is used as a value and has no else, so any other Progress subtype would
            // need its own branch here. toInt() truncates, so 0.999 reads as 99% and 100% appears
            // only when bytesRead reaches totalBytes.
            val label = when (progress) {
                is SelfUpdater.Progress.Downloading -> "Downloading ${(fraction * 100).toInt()}%"
                SelfUpdater.Progress.Verifying -> "Verifying…"
                SelfUpdater.Progress.Restarting -> "Restarting…"
            }
            val fillColor = TickAccent.ember.copy(alpha = 0.22f)
            // The button is disabled with a no-op click while an update runs; disabledContentColor
            // is set to ink so the label does not fade the way disabled text normally would.
            OutlinedButton(
                onClick = {},
                enabled = false,
                shape = shape,
                border = BorderStroke(1.dp, TickAccent.ember),
                contentPadding = padding,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = p.ink,
                    disabledContentColor = p.ink,
                ),
                modifier = Modifier.clip(shape).drawBehind {
                    // The fill is drawn behind the button content, starting at the left edge with
                    // its width scaled by fraction; the clip applied earlier trims it to the
                    // rounded shape. Example: a 200dp-wide button at 0.25 gets a 50dp fill.
                    drawRect(fillColor, size = size.copy(width = size.width * fraction))
                },
            ) {
                Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Initial check in flight
        checking -> {
            // Also disabled, but unlike the progress state it keeps the neutral palette border and
            // shows the muted label color.
            OutlinedButton(
                onClick = {},
                enabled = false,
                shape = shape,
                border = BorderStroke(1.dp, p.border),
                contentPadding = padding,
                colors = ButtonDefaults.outlinedButtonColors(
                    contentColor = p.ink,
                    disabledContentColor = p.mutedLabel,
                ),
            ) {
                Text("Checking…", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        // Newer version available — ember glow
        updateAvailable -> {
            // The transition exists only while this branch is composed, so the pulsing stops as
            // soon as a check or a download takes over.
            val pulse = rememberInfiniteTransition("launcher-update-glow")
            // With RepeatMode.Reverse, t rises from 0 to 1 over 1300 ms and then falls back, so
            // one full glow cycle lasts 2600 ms.
            val t by pulse.animateFloat(
                initialValue = 0f,
                targetValue = 1f,
                animationSpec = infiniteRepeatable(tween(1300, easing = FastOutSlowInEasing), RepeatMode.Reverse),
                label = "launcher-update-glow",
            )
            // At t = 0 the border and text use the palette defaults, at t = 1 they are fully
            // ember, and at t = 0.5 they are an even mix.
            val glowStroke = lerp(p.border, TickAccent.ember, t)
            val glowText = lerp(p.ink, TickAccent.ember, t)
            Box(contentAlignment = Alignment.Center) {
                // The halo box comes first inside the Box, so it is drawn beneath the button;
                // matchParentSize sizes it to the button without changing the Box's own size.
                Box(
                    Modifier.matchParentSize().emberHalo(cornerRadius = radius, maxOutset = 10.dp, peakAlpha = 0.5f) { t },
                )
                // Of the three states, only this one is clickable and forwards onUpdateClick.
                OutlinedButton(
                    onClick = onClick,
                    shape = shape,
                    border = BorderStroke(1.dp, glowStroke),
                    contentPadding = padding,
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = glowText),
                ) {
                    Text("Update available", fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
    }
}

/**
 * The whole row, mark and wordmark together, navigates home on click. The spin comes from toolbar
 * hover, but the ember wordmark color uses a separate hover source on the text row only.
 */
@Composable
private fun Brand(spinning: Boolean, onClick: () -> Unit) {
    val p = tickPalette
    // "TICK " turns ember while the wordmark is hovered; "GAMING" stays slate.
    val brandInteraction = remember { MutableInteractionSource() }
    val textHovered by brandInteraction.collectIsHoveredAsState()
    // Because the hover source is on the inner text row, hovering the mark alone spins it but
    // leaves "TICK " in ink.
    val brandColor = if (textHovered) TickAccent.ember else p.ink
    Row(
        Modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        TickMark(size = 28.dp, spinning = spinning)
        Spacer(Modifier.width(12.dp))
        Row(Modifier.hoverable(brandInteraction), verticalAlignment = Alignment.Top) {
            Text("TICK ", color = brandColor, fontSize = 19.sp, fontWeight = FontWeight.SemiBold)
            Text("GAMING", color = p.slate, fontSize = 19.sp, fontWeight = FontWeight.Medium)
        }
    }
}

@Composable
private fun AboutLink(onClick: () -> Unit) {
    val p = tickPalette
    // Track hover so the link can highlight in ember when the cursor is over it.
    val aboutInteraction = remember { MutableInteractionSource() }
    // The padding comes after clickable in the chain, so the extra 4dp above and below is also
    // part of the click area.
    val hovered by aboutInteraction.collectIsHoveredAsState()
    val textColor = if (hovered) TickAccent.ember else p.slate
    Text(
        "About",
        color = textColor,
        fontSize = 13.5.sp,
        fontWeight = FontWeight.SemiBold,
        modifier = Modifier
            .hoverable(aboutInteraction)
            .clickable(onClick = onClick)
            .padding(vertical = 4.dp)
    )
}

@Composable
private fun LoggedOutActions(signingIn: Boolean, onLogIn: () -> Unit, onSignUp: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // While signingIn is true both buttons are disabled and the login label reads "Waiting…",
        // which blocks a second sign-in or a signup until it finishes.
        LoginButton(if (signingIn) "Waiting…" else "Login", enabled = !signingIn, onClick = onLogIn)
        Spacer(Modifier.width(10.dp))
        SignupButton("Signup", enabled = !signingIn, onClick = onSignUp)
    }
}

@Composable
private fun AccountMenu(profile: Profile?, onLogOut: () -> Unit, onOpenSettings: () -> Unit) {
    val p = tickPalette
    // The menu's open flag is local to this composable; it is set by clicking the pill and cleared
    // on dismiss or when an item is chosen.
    var open by remember { mutableStateOf(false) }
    val displayName = profile?.displayName
    Box {
        // The 999.dp radius gives fully rounded ends at any height. The modifiers run clip,
        // border, background and then clickable, so the padding is inside both the card background
        // and the click area.
        Row(
            Modifier.clip(RoundedCornerShape(999.dp)).border(1.dp, p.border, RoundedCornerShape(999.dp)).background(p.card)
                .clickable { open = true }.padding(start = 12.dp, top = 4.dp, end = 8.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Three cases: a display name is shown as text; a profile without a name shows the
            // flashing pill; no profile at all shows a muted "Account" label.
            if (displayName != null) {
                Text(displayName, color = p.ink, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            } else if (profile != null) {
                NoUsernamePill()
            } else {
                Text("Account", color = p.mutedLabel, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(10.dp))
            // When there is no display name, the avatar is given "?" as its text.
            AsyncAvatar(profile?.avatarUrl, displayName ?: "?", size = 28.dp)
            Spacer(Modifier.width(4.dp))
            // Nudge the caret up slightly so it visually centers against the name text.
            Text("⌄", color = p.mutedLabel, fontSize = 12.sp, modifier = Modifier.offset(y = (-2).dp))
        }
        // Account menu: settings and log out.
        DropdownMenu(open, onDismissRequest = { open = false }) {
            // Each item closes the menu before calling its callback, so the menu is already
            // dismissed when settings open or the logout runs.
            DropdownMenuItem(text = { Text("Settings") }, onClick = { open = false; onOpenSettings() })
            DropdownMenuItem(text = { Text("Log out") }, onClick = { open = false; onLogOut() })
        }
    }
}

/** Red/white flashing pill shown when the profile has no display name yet. */
@Composable
private fun NoUsernamePill() {
    // The background and text colors run on one transition with the same 700 ms linear reversing
    // spec, so they swap in step: red on white becomes white on red. At the 350 ms midpoint both
    // are the same half-way blend.
    val flashRed = Color(0xFFE0201B)
    val pulse = rememberInfiniteTransition("no-username-flash")
    val bg by pulse.animateColor(
        initialValue = flashRed, targetValue = Color.White,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "no-username-bg",
    )
    val fg by pulse.animateColor(
        initialValue = Color.White, targetValue = flashRed,
        animationSpec = infiniteRepeatable(tween(700, easing = LinearEasing), RepeatMode.Reverse),
        label = "no-username-fg",
    )
    // The border stays flashRed throughout, so the pill's outline is still visible while the
    // background is at its white end.
    Box(
        Modifier.clip(RoundedCornerShape(6.dp))
            .background(bg)
            .border(1.dp, flashRed, RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
    ) {
        Text(
            "NO USERNAME",
            color = fg,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 0.3.sp,
        )
    }
}
