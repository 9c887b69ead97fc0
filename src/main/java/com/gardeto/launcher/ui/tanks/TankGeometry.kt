/*
 * Builds three fixed Compose paths in one drawing space spanning x 96–416 and y 100–420: a body
 * with rounded top corners and two tracks with rounded bottom corners. Both tracks start on the
 * body's bottom edge at y 320, so the shapes meet there.
 */
package com.gardeto.launcher.ui.tanks

import androidx.compose.ui.graphics.Path

object TankGeometry {
    @JvmStatic
    val bodyPath: Path = Path().apply {
        moveTo(96f, 320f)
        lineTo(96f, 122f)
        // The control point sits on the corner, so the corner is rounded over 22 units in each
        // direction.
        quadraticTo(96f, 100f, 118f, 100f)
        lineTo(394f, 100f)
        quadraticTo(416f, 100f, 416f, 122f)
        lineTo(416f, 320f)
        close()
    }

    @JvmStatic
    val leftTrackPath: Path = Path().apply {
        moveTo(96f, 320f)
        lineTo(176f, 320f)
        lineTo(176f, 404f)
        // The bottom track corners round over 16 units.
        quadraticTo(176f, 420f, 160f, 420f)
        lineTo(112f, 420f)
        quadraticTo(96f, 420f, 96f, 404f)
        close()
    }

    @JvmStatic
    val rightTrackPath: Path = Path().apply {
        moveTo(336f, 320f)
        lineTo(416f, 320f)
        lineTo(416f, 404f)
        quadraticTo(416f, 420f, 400f, 420f)
        lineTo(352f, 420f)
        quadraticTo(336f, 420f, 336f, 404f)
        close()
    }
}
