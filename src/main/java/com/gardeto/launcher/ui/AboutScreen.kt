/*
 * Renders the About page from Compose text, spacers and cards: a back link, a centered hero
 * statement, a section heading, and a three-level nested card hierarchy. AboutScreen adds its
 * children without a container of its own, so the caller's layout decides how they stack. TickNest
 * gets the nesting by passing each smaller TickRing as the inner lambda of the larger one, so the
 * rings draw one inside another rather than one after another. All colors come from tickPalette
 * and TickAccent, and the card tints are made by blending the two with lerp.
 */
package com.gardeto.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette

/** The philosophy page — why TICK games are built around time instead of genre. */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // The palette is read once and reused, so every text on the screen takes its colors from the
    // same theme values.
    val p = tickPalette
    // onBack is passed straight through; this screen holds no navigation state of its own.
    BackLink(onClick = onBack)
    Spacer(Modifier.height(28.dp))

    AboutHero()

    Spacer(Modifier.height(56.dp))
    // Uses the same label style as PHILOSOPHY in AboutHero (13sp, medium weight, 1.8sp letter
    // spacing), so the two section labels match.
    Text(
        text = "HOW WE THINK ABOUT GAMES",
        color = p.mutedLabel,
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        letterSpacing = 1.8.sp,
    )
    Spacer(Modifier.height(10.dp))
    Text(
        "Every game runs on a tick. The only question is how fast.",
        color = p.ink,
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
    )
    Spacer(Modifier.height(12.dp))
    // widthIn caps only the upper bound, so the line length stops at 480dp on wide screens but the
    // text still shrinks to fit a narrower parent.
    Text(
        "There are three of them, and none of them stand alone — each one runs inside the next.",
        color = p.slate,
        fontSize = 15.sp,
        modifier = Modifier.widthIn(max = 480.dp),
    )

    Spacer(Modifier.height(28.dp))

    // ---- The hierarchy, rendered as the actual structure ---------------
    TickNest()

    Spacer(Modifier.height(40.dp))
}

// ---- Hero: the idea in one statement --------------------------------
@Composable
private fun AboutHero() {
    val p = tickPalette
    // fillMaxWidth is needed for CenterHorizontally to center across the full page rather than
    // across the widest child.
    Column(
        Modifier.fillMaxWidth().padding(vertical = 20.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = "PHILOSOPHY",
            color = p.mutedLabel,
            fontWeight = FontWeight.Medium,
            fontSize = 13.sp,
            letterSpacing = 1.8.sp,
        )
        Spacer(Modifier.height(14.dp))
        Text(
            "Without lag, time does not exist.",
            color = p.ink,
            fontWeight = FontWeight.Bold,
            fontSize = 34.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(16.dp))
        // Capped at 420dp, narrower than the 480dp paragraph below, and center-aligned so wrapped
        // lines stay balanced under the headline.
        Text(
            "Every interaction has a rate — a tick. We don't build by genre. We build by tempo, and we're honest with players about which one they're stepping into.",
            color = p.slate,
            fontSize = 15.sp,
            modifier = Modifier.widthIn(max = 420.dp),
            textAlign = TextAlign.Center,
        )
    }
}

/** Real Life → Fast Tick → Slow Tick, drawn as literal nesting. */
@Composable
private fun TickNest() {
    // Each ring's fill is lerped from the card color toward its accent, at 0.10 for teal and 0.09
    // for ember, so the fill is only lightly tinted. Each border is lerped at 0.35, so the edge
    // reads stronger than the fill. The innermost ring inverts the scheme: it uses ink as both
    // fill and border, and paper for its text, with paper at 0.6 alpha for the rate line and 0.85
    // for the description.
    val p = tickPalette

    // Outer: Real Life — the tick rate so fast it reads as the world itself.
    TickRing(
        background = lerp(p.card, TickAccent.teal, 0.10f),
        borderColor = lerp(p.border, TickAccent.teal, 0.35f),
        label = "REAL LIFE",
        labelColor = TickAccent.teal,
        rate = "TICK RATE — THE SPEED OF LIGHT",
        value = "≈0.0000000033356409519815205s",
        rateColor = p.slate,
        description = "The tick rate is so fast it stops looking like a tick rate at all — it just looks like the world. Real Life is the simulation every other game runs inside: Fast Tick's tactics and Slow Tick's strategy are both slower approximations of it, nested inside a clock that never pauses and was never designed to be beaten. Just played.",
        descColor = p.bodyText,
    ) {
        // Middle: Fast Tick — tactics at reflex speed.
        TickRing(
            background = lerp(p.card, TickAccent.ember, 0.09f),
            borderColor = lerp(p.border, TickAccent.ember, 0.35f),
            label = "FAST TICK",
            labelColor = TickAccent.ember,
            rate = "TICK RATE — MILLISECONDS",
            value = "< 0.100s",
            rateColor = p.slate,
            description = "Tactics decided in the moment. Fast Tick trades deliberation for reflex — read, react, execute, before the window closes. Every Slow Tick decision still lives inside it, just compressed: a strategy chosen in advance collapses into the split-second execution that plays it out. This is where TankX lives.",
            descColor = p.bodyText,
            topMargin = 28.dp,
        ) {
            // Inner: Slow Tick — the core decision loop, paced by the player.
            TickRing(
                background = p.ink,
                borderColor = p.ink,
                label = "SLOW TICK",
                labelColor = p.paper,
                rate = "TICK RATE — YOU DECIDE",
                value = "> 1.00s",
                rateColor = p.paper.copy(alpha = 0.6f),
                description = "Strategy, built on patience. The clock waits for you: every move is weighed, not rushed, and the only pressure is the one you put on yourself. Slow Tick is where a good idea beats a fast trigger finger — the games that reward thinking three moves ahead.",
                descColor = p.paper.copy(alpha = 0.85f),
                topMargin = 28.dp,
            )
        }
    }
}

/**
 * One band in the time hierarchy — a bordered ring with a label, a tick-rate
 * readout line, and a description. [inner] nests the next, smaller band
 * inside this one.
 */
@Composable
private fun TickRing(
    background: Color,
    borderColor: Color,
    labelColor: Color,
    rateColor: Color,
    descColor: Color,
    label: String,
    rate: String,
    value: String,
    description: String,
    topMargin: Dp = 0.dp,
    inner: (@Composable () -> Unit)? = null,
) {
    // One shape object feeds both clip and border, so the fill and the outline share the same 20dp
    // corners.
    val shape = RoundedCornerShape(20.dp)
    // Modifier order matters here. padding(top) comes before clip and background, so it acts as an
    // outer gap outside the card. The final padding(24.dp) is the inner padding, which means a
    // nested ring's edge sits 24dp inside its parent's edge on each side.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = topMargin)
            .clip(shape)
            .background(background)
            .border(1.dp, borderColor, shape)
            .padding(24.dp),
    ) {
        // SpaceBetween pushes the label to the left and the rate readout to the right. Top
        // alignment keeps the label level with the first readout line even though the readout
        // column is taller.
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Text(text = label, color = labelColor, fontWeight = FontWeight.Bold, fontSize = 19.sp)
            Column(horizontalAlignment = Alignment.End) {
                Text(text = rate, color = rateColor, fontWeight = FontWeight.Medium, fontSize = 11.sp, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(4.dp))
                // Monospace keeps the digits of the value evenly spaced.
                Text(value, color = rateColor, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
        }
        Spacer(Modifier.height(14.dp))
        // The description is emitted before inner, so any nested ring appears below this text,
        // separated from it by its own topMargin.
        Text(text = description, color = descColor, fontSize = 14.sp, lineHeight = 20.sp)
        // inner defaults to null, so the innermost ring stops after its description.
        if (inner != null) {
            inner()
        }
    }
}
