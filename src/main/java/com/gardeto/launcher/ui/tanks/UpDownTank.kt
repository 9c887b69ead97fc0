/*
 * Draws a top-down tank on a Compose Canvas from a single base color, which is turned into a
 * shaded palette of lighter and darker tones. The artwork uses fixed coordinates in a 692-unit
 * square that is scaled to fit the smaller side of the canvas and centered. The chassis fill and
 * outline go down first, then the center recess, the tracks and the tread plates, and finally the
 * turret. Each shape paints over the ones before it, so this order sets what is visible.
 */
package com.gardeto.launcher.ui.tanks

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform

@Composable
fun UpDownTank(
    mainColor: Color,
    turretRotation: Float = 0f,
    modifier: Modifier = Modifier,
    light: TankLight = TankLight.BottomLeft,
    drawingScale: Float = 1f,
) {
    // Rebuilt only when mainColor changes; arguments are positional, so their order must match
    // TankPalette's constructor.
    val palette = remember(mainColor) {
        TankPalette(
            mainColor,
            mainColor.lighten(0.72f),
            mainColor,
            mainColor.darken(0.04f),
            mainColor.darken(0.42f),
            mainColor.darken(0.78f),
            mainColor.lighten(0.16f),
            mainColor,
            mainColor.darken(0.28f),
            mainColor.darken(0.56f),
            mainColor.lighten(0.12f),
            mainColor.darken(0.56f),
            mainColor.darken(0.55f),
            mainColor.darken(0.82f),
            mainColor.darken(0.22f),
            mainColor.darken(0.55f),
            mainColor.darken(0.76f),
            mainColor.darken(0.9f),
            mainColor.darken(0.96f),
        )
    }
    // Created once per composition with no key, so it survives recompositions and rotation
    // changes.
    val turret = remember { TankTurretMesh() }

    Canvas(modifier = modifier) {
        // The tank artwork is laid out on a 692 x 692 canvas.
        val scale = size.minDimension / 692f * drawingScale
        // A zero-size canvas or a non-positive drawingScale leaves nothing to draw.
        if (scale <= 0f) return@Canvas
        withTransform({
            // Centers the scaled square; for 346 x 500 at scale 0.5 this is left 0, top (500 -
            // 346) / 2 = 77.
            translate(
                left = (size.width - 692f * scale) / 2f,
                top = (size.height - 692f * scale) / 2f,
            )
            scale(scale, scale, pivot = Offset.Zero)
            // Applied after scaling, so it is in artwork units: 90 units is 45 px at scale 0.5.
            translate(90f, 90f)
        }) {
            // Chassis body.
            drawPath(
                TankGeometry.bodyPath,
                brush = light.surfaceBrush(palette.bodyLight, palette.bodyMid, palette.bodyDeep, Offset(256f, 210f), 160f),
            )
            // The stroke is drawn after the fill so it stays on top, and its width scales with the
            // artwork.
            drawPath(
                TankGeometry.bodyPath,
                color = palette.outline,
                style = Stroke(width = 5f),
            )

            // Center recess and tracks.
            drawRect(
                brush = light.surfaceBrush(palette.recessTop, palette.recessMid, palette.recessDark, Offset(256f, 350f), 80f),
                topLeft = Offset(176f, 320f),
                size = Size(160f, 60f),
            )
            val trackBrush = light.surfaceBrush(palette.trackLight, palette.trackDark, palette.recessDark, Offset(256f, 370f), 160f)
            val treadBrush = light.surfaceBrush(palette.bodyLight, palette.tread, palette.trackDark, Offset(256f, 370f), 160f)
            drawPath(
                TankGeometry.leftTrackPath,
                brush = trackBrush,
            )
            drawPath(
                TankGeometry.rightTrackPath,
                brush = trackBrush,
            )
            // Each row places one plate on both tracks, spanning x 108–164 on the left and 348–404
            // on the right.
            val treadYs = floatArrayOf(329f, 361.5f, 394f)
            for (ty in treadYs) {
                drawRoundRect(
                    brush = treadBrush,
                    topLeft = Offset(108f, ty),
                    size = Size(56f, 17f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
                drawRoundRect(
                    brush = treadBrush,
                    topLeft = Offset(348f, ty),
                    size = Size(56f, 17f),
                    cornerRadius = CornerRadius(3f, 3f),
                )
            }

            // Drawn last and inside the same transform, so the turret shares the body's scale and
            // offset and sits above it.
            with(turret) { draw(palette, turretRotation, light, true) }
        }
    }
}
