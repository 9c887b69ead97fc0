/*
 * Holds a light direction as a unit vector and turns it into shading. The normalized vector feeds
 * illumination, which gives a clamped dot product with a surface normal, and surfaceBrush, which
 * uses the x-y part for gradient direction and contrast and the z part for base brightness.
 */
package com.gardeto.launcher.ui.tanks

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.sqrt

class TankLight private constructor(
    x: Float,
    y: Float,
    z: Float,
) {
    private val x: Float
    private val y: Float
    private val z: Float

    init {
        require(x.isFinite() && y.isFinite() && z.isFinite()) { "Light direction must be finite" }
        // The length is computed in double precision before normalizing to a unit vector.
        val length = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z)
        // A zero vector is rejected here because the divisions below would otherwise divide by
        // zero.
        require(length > 0.0) { "Light direction must not be zero" }
        this.x = (x / length).toFloat()
        this.y = (y / length).toFloat()
        this.z = (z / length).toFloat()
    }

    /**
     * Surfaces facing away from the light get 0 rather than a negative value.
     */
    internal fun illumination(nx: Float, ny: Float, nz: Float): Float =
        (nx * x + ny * y + nz * z).coerceIn(0f, 1f)

    internal fun surfaceBrush(
        light: Color,
        mid: Color,
        dark: Color,
        center: Offset,
        radius: Float,
    ): Brush {
        val planar = sqrt(x * x + y * y)
        // Light pointing almost straight along z has no usable in-plane direction, so (0, 1) is
        // used instead.
        val direction = if (planar > 0.0001f) {
            Offset(x / planar, y / planar)
        } else {
            Offset(0f, 1f)
        }
        val base = lerp(
            dark,
            mid,
            illumination(0f, 0f, 1f),
        )
        // Contrast scales with planar: for BottomLeft, planar is about 0.699 and the base is about
        // 72% of the way from dark to mid. The light end lies toward (-0.768, 0.640) from the
        // center.
        return Brush.linearGradient(
            colors = listOf(
                lerp(base, light, planar),
                base,
                lerp(base, dark, planar),
            ),
            start = center + direction * radius,
            end = center - direction * radius,
        )
    }

    companion object {
        internal val BottomLeft = TankLight(x = -0.6f, y = 0.5f, z = 0.8f)
    }
}
