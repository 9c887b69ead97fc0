/*
 * Renders the signed-out welcome card: a tick mark beside a column with a heading, a tagline, body
 * text and two action buttons. The caller owns the sign-in state and passes it in as signingIn.
 * The card holds no state of its own; it only relabels and enables its buttons from that flag and
 * forwards their clicks to onLogIn and onSignUp.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

@Composable
fun SignedOutHero(
    signingIn: Boolean,
    onLogIn: () -> Unit,
    onSignUp: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val p = tickPalette
    // The caller's modifier is applied to the card alone, and the children start from a fresh
    // Modifier, so outside sizing or padding never reaches the inner layout.
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = p.card),
        border = BorderStroke(1.dp, p.border),
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier.padding(30.dp),
            horizontalArrangement = Arrangement.spacedBy(26.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TickMark(size = 96.dp)
            // weight(1f) gives the column whatever width remains after the 96dp mark and the 26dp
            // gap, so long text wraps rather than pushing the mark aside.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // This eyebrow label takes its color from the fixed TickAccent.ember instead of
                // the palette p, so it does not follow the palette.
                Text(
                    text = "WELCOME",
                    color = TickAccent.ember,
                    fontSize = 10.5.sp,
                    fontWeight = FontWeight.Medium,
                    letterSpacing = 1.5.sp,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    text = "Real-time games, built right.",
                    color = p.ink,
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text = "Brightforge Studio builds real-time multiplayer games with " +
                            "server-authoritative simulation, starting with TankX.",
                    color = p.bodyText,
                    fontSize = 14.5.sp,
                )
                Spacer(Modifier.height(20.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Both buttons are disabled while the browser sign-in is pending
                    LoginButton(
                        label = if (signingIn) "Waiting for browser…" else "Log in",
                        enabled = !signingIn,
                        onClick = onLogIn,
                    )
                    // Only the login label changes with signingIn. When signingIn is true, the
                    // first button reads "Waiting for browser…" and both buttons are disabled,
                    // while this one keeps "Sign up".
                    SignupButton(
                        label = "Sign up",
                        enabled = !signingIn,
                        onClick = onSignUp,
                    )
                }
            }
        }
    }
}
