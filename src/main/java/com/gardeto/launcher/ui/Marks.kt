/*
 * Draws the launcher's small Compose marks: a spinning tick tile, a one-letter avatar, and product
 * icons. ProductIcon switches on a product's id to pick a rounded tile holding bundled bitmap art,
 * the tank glyph, or a text fallback. The bitmap art is decoded into top-level values the first
 * time this file's top-level values are used, and every icon call shares them. TickMark keeps its
 * rotation in a remembered Animatable, so the angle survives recomposition and is changed only by
 * the effect keyed on spinning.
 */
package com.gardeto.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.toComposeImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.gardeto.launcher.model.Product
import com.gardeto.launcher.theme.TickAccent
import com.gardeto.launcher.theme.tickPalette
import com.gardeto.launcher.ui.tanks.UpDownTank
import javax.imageio.ImageIO
import kotlinx.coroutines.isActive

/**
 * Compose marks used by the launcher: the TickMark, letter marks and
 * bitmap icons for products, and the initial-letter avatar.
 */

@Composable
fun TickMark(
    size: Dp,
    spinning: Boolean = false,
    modifier: Modifier = Modifier,
) {
    val palette = tickPalette
    // The value only grows, by 360 per turn, and is never reset, so the barrel resumes from its
    // last angle when spinning turns on again.
    val spin = remember { Animatable(0f) }
    // Keyed on spinning, so when it turns false the effect is cancelled mid-animation and the
    // barrel freezes where it is. Each pass animates from the current value to one full turn
    // beyond it in 1100 ms with linear easing, so the turns join without a pause.
    LaunchedEffect(spinning) {
        if (spinning) {
            while (isActive) {
                spin.animateTo(
                    spin.value + 360f,
                    animationSpec = tween(durationMillis = 1100, easing = LinearEasing),
                )
            }
        }
    }
    // The Canvas size is read as this.size inside the lambda because the size parameter is a Dp,
    // not pixels.
    Canvas(modifier.size(size)) {
        val w = this.size.width
        val h = this.size.height

        // Ink tile + paper ring.
        drawRoundRect(
            color = palette.ink,
            cornerRadius = CornerRadius(this.size.minDimension * 0.22f),
        )
        // Widths scale with the shorter side, so a 40 px tile gets a 2.2 px ring and a barrel 2.2
        // × 2.2 = 4.84 px wide.
        val stroke = this.size.minDimension * 0.055f
        drawCircle(
            color = palette.paper,
            radius = this.size.minDimension * 0.28f,
            style = Stroke(width = stroke),
            alpha = 0.85f,
        )
        val center = Offset(w / 2f, h / 2f)

        // The barrel, rotated by the spin angle.
        val angle = spin.value % 360f
        // The modulo keeps the drawn angle within 0 to 360 while spin grows, so 725 draws as 5.
        // Reading spin.value inside the draw lambda redraws the canvas on each animation frame.
        rotate(angle, pivot = center) {
            // At angle 0 the barrel points up and to the right. On a 100 by 100 canvas it runs
            // from (50, 50) to (70, 26.5).
            drawLine(
                color = TickAccent.ember,
                start = center,
                end = Offset(center.x + w * 0.20f, center.y - h * 0.235f),
                strokeWidth = stroke * 2.2f,
                cap = StrokeCap.Round,
            )
        }
        // The hub is drawn after and outside the rotate block, so it stays put and covers the
        // barrel's base.
        drawCircle(color = TickAccent.ember, radius = this.size.minDimension * 0.08f, center = center)
    }
}

/** Circular avatar showing the first character of [letter], upper-cased. */
@Composable
fun InitialAvatar(letter: String, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .clip(CircleShape)
            .background(TickAccent.emberWashStrong),
        contentAlignment = Alignment.Center,
    ) {
        // take(1) on an empty string gives an empty string, so the circle simply shows no letter.
        // The text is 42% of the size, so a 40 dp avatar uses 16.8 sp.
        Text(
            letter.take(1).uppercase(),
            color = TickAccent.ember,
            fontSize = (size.value * 0.42f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
private fun LetterMark(text: String, size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        // Unlike InitialAvatar, the whole text is shown untrimmed, at 32% of the size (12.8 sp for
        // 40 dp).
        Text(
            text,
            color = TickAccent.ember,
            fontSize = (size.value * 0.32f).sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** TankX mark: the tank glyph on a rounded tile. */
@Composable
private fun TankXMark(
    size: Dp,
    modifier: Modifier = Modifier,
    tile: Color = tickPalette.productTile,
) {
    Box(
        modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.26f))
            .background(tile),
        contentAlignment = Alignment.Center,
    ) {
        // requiredSize lets the glyph ignore the box's size and grow to 118% of the tile. The clip
        // on the box trims the overflow to the rounded corners. The turret is fixed at 45 degrees.
        UpDownTank(
            mainColor = TickAccent.ember,
            turretRotation = 45f,
            modifier = Modifier.requiredSize(size * 1.18f),
        )
    }
}

// Product icon art, decoded once from bundled resources; null when the
// resource is missing or unreadable.
private fun loadArt(path: String): BitmapPainter? =
    object {}.javaClass.getResourceAsStream(path)?.use {
        // ImageIO.read returns null when no reader understands the bytes, which gives a null
        // painter. The use block closes the stream either way.
        ImageIO.read(it)?.toComposeImageBitmap()
            ?.let { bmp -> BitmapPainter(bmp) }
    }

/**
 * The leading slash makes each path resolve from the classpath root rather than this class's
 * package.
 */
private val loreArt = loadArt("/lore-icon.png")
private val commsArt = loadArt("/comms-icon.png")
private val fastTravelArt = loadArt("/fast-travel-icon.png")
private val tradeCraftArt = loadArt("/tradecraft-icon.png")
private val skillsArt = loadArt("/skills-icon.png")
private val socialsArt = loadArt("/socials-icon.png")

@Composable
private fun LoreMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        // With no art the tile shows only its background colour. Crop fills the whole tile and
        // trims the edges when the picture's aspect ratio differs from the square.
        loreArt?.let {
            Image(
                it, "Lore", Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}

@Composable
private fun CommsMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        // This uses the same tile and fallback as LoreMark, differing only in the art and its
        // content description.
        commsArt?.let {
            Image(it, "Comms", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun FastTravelMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        fastTravelArt?.let {
            Image(it, "Fast Travel", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun TradeCraftMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        tradeCraftArt?.let {
            Image(it, "TradeCraft", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun SkillsMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        skillsArt?.let {
            Image(it, "Skills", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

@Composable
private fun SocialsMark(size: Dp, modifier: Modifier = Modifier) {
    Box(
        modifier.size(size).clip(RoundedCornerShape(size * 0.26f))
            .background(tickPalette.productTile),
        contentAlignment = Alignment.Center,
    ) {
        // Like the other bitmap marks, this tile is left blank if its resource failed to load.
        socialsArt?.let {
            Image(it, "Socials", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/**
 * The icon for a product, keyed by its id. Unknown products get a
 * letter mark.
 */
@Composable
fun ProductIcon(
    product: Product,
    size: Dp,
    modifier: Modifier = Modifier,
) {
    // Ids must match exactly and are case-sensitive. tankx draws a vector glyph instead of bitmap
    // art, and any other id falls back to the product's letterMark text.
    when (product.id) {
        "tankx" -> TankXMark(size, modifier)
        "comms" -> CommsMark(size, modifier)
        "fast-travel" -> FastTravelMark(size, modifier)
        "socials" -> SocialsMark(size, modifier)
        "tradecraft" -> TradeCraftMark(size, modifier)
        "skills" -> SkillsMark(size, modifier)
        "lore" -> LoreMark(size, modifier)
        else -> LetterMark(product.letterMark, size, modifier)
    }
}
