/*
 * Builds a fixed turret model out of flat polygon faces: a square frustum for the shell, and
 * 16-sided prisms plus a boxy muzzle brake for the barrel. Each face gets a unit normal once, in
 * its constructor. On every draw the model is rotated to the heading, back faces are culled, and
 * vertices are projected into a tilted top-down view. Faces are then sorted by mean depth and
 * painted far to near. Opening faces are never painted alone; each one is painted in the hole
 * colour right after the face whose list index it stores as its parent, so the construction order
 * in init fixes those indices.
 */
package com.gardeto.launcher.ui.tanks

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.lerp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/** Turret of the tank model: turret shell, gun barrel and muzzle brake. */
class TankTurretMesh {
    /**
     * A polygon whose normal is the normalised cross product of its first two edges, so vertex
     * winding decides which side faces out; parent is an index into faces, or -1 for none, and
     * only opening faces set it.
     */
    private class Face(
        val vertices: Array<TurretPoint>,
        val opening: Boolean,
        val parent: Int,
        val barrel: Boolean
    ) {
        /**
         * Path, depth, visibility and light are overwritten for every face on each draw call.
         */
        val path = Path()
        var depth = 0f
        var visible = false
        var light = 0f
        val nx: Float
        val ny: Float
        val nz: Float

        init {
            val ux = vertices[1].x - vertices[0].x
            val uy = vertices[1].y - vertices[0].y
            val uz = vertices[1].z - vertices[0].z
            val vx = vertices[2].x - vertices[0].x
            val vy = vertices[2].y - vertices[0].y
            val vz = vertices[2].z - vertices[0].z
            val cx = uy * vz - uz * vy
            val cy = uz * vx - ux * vz
            val cz = ux * vy - uy * vx
            val length = sqrt(cx * cx + cy * cy + cz * cz)
            nx = cx / length
            ny = cy / length
            nz = cz / length
        }
    }

    private fun p(x: Float, y: Float, z: Float) = TurretPoint(x, y, z)
    /**
     * Square of half-width radius at height z, with corners in the order (-,-), (+,-), (+,+),
     * (-,+), which the side-wall loops rely on when they pair corner i with i + 1.
     */
    private fun ring(radius: Float, z: Float) = arrayOf(
        p(-radius, -radius, z), p(radius, -radius, z),
        p(radius, radius, z), p(-radius, radius, z)
    )

    private val scale = 0.7f
    /**
     * Height of the barrel axis, 25.2 at scale 0.7; every barrel and brake point is placed around
     * it.
     */
    private val barrelHeight = 36f * scale
    private val faces = mutableListOf<Face>()

    // Barrel faces move backwards during recoil; turret shell faces stay fixed.
    private var buildingBarrel = false

    init {
        // Turret shell: a square frustum, wide at the base and narrow on top.
        val lower = ring(102.3f * scale, 0f)
        val upper = ring(56.1f * scale, 72f * scale)
        // The top cap uses the ring's winding, and each side quad walks lower i, lower i+1, upper
        // i+1, upper i so its normal points outward.
        face(upper, false, -1)
        (0 until 4).forEach { i -> face(arrayOf(lower[i], lower[(i + 1) % 4], upper[(i + 1) % 4], upper[i]), false, -1) }

        // Set before the first barrel face so face() tags every face built from here on, brake,
        // vents and bore included, as barrel and therefore as moving under recoil.
        buildingBarrel = true
        // Gun barrel along the x axis: mantlet, tube and a collar at the tube's end.
        // Barrel positions are shifted back in proportion to the turret scale.
        // At scale 0.7 this is 79.2 * 0.3 = 23.76, so the mantlet starts at 50.24 and the tube
        // ends at 260.24.
        val barrelCompression = 79.2f * (1f - scale)
        val mantletStart = 74f - barrelCompression
        val mantletEnd = 98f - barrelCompression
        val breechStart = 94f - barrelCompression
        val breechEnd = 284f - barrelCompression
        cylinder(mantletStart, mantletEnd, 18f * scale)
        cylinder(breechStart, breechEnd, 11f)
        // Collar from 256.24 to 270.24 with radius 12, overlapping the tube end by 4.
        cylinder(breechEnd - 4f, breechEnd + 10f, 12f)

        // Muzzle brake: a square block at the barrel end.
        val firstBrakeFace = faces.size
        val brakeRearX = breechEnd + 6f
        // With breechEnd 260.24 the brake runs from x 266.24 to 298.24.
        val brakeFrontX = brakeRearX + 32f
        val brakeHalfY = 13f
        val brakeHalfZ = 13f
        val back = arrayOf(
            p(brakeRearX, -brakeHalfY, barrelHeight - brakeHalfZ),
            p(brakeFrontX, -brakeHalfY, barrelHeight - brakeHalfZ),
            p(brakeFrontX, brakeHalfY, barrelHeight - brakeHalfZ),
            p(brakeRearX, brakeHalfY, barrelHeight - brakeHalfZ)
        )
        val front = back.map { p(it.x, it.y, barrelHeight + brakeHalfZ) }.toTypedArray()
        face(front, false, -1)
        face(back.reversedArray(), false, -1)
        (back.indices).forEach { i ->
            face(arrayOf(back[i], back[(i + 1) % 4], front[(i + 1) % 4], front[i]), false, -1)
        }

        // Rectangular vents on both muzzle-brake side walls, drawn as holes in those walls.
        listOf(brakeRearX + 4f, brakeRearX + 18f).forEach { ventRear ->
            val y = -brakeHalfY
            // Each vent is 10 long and 16 high, set 0.1 outside its wall. The two vents wind in
            // opposite orders so each normal faces away from the barrel, and each one culls
            // together with its own wall.
            face(
                arrayOf(
                    p(ventRear, y - 0.1f, barrelHeight - 8f),
                    p(ventRear + 10f, y - 0.1f, barrelHeight - 8f),
                    p(ventRear + 10f, y - 0.1f, barrelHeight + 8f),
                    p(ventRear, y - 0.1f, barrelHeight + 8f)
                ),
                true,
                firstBrakeFace + 2
            )
            face(
                arrayOf(
                    p(ventRear, -y + 0.1f, barrelHeight + 8f),
                    p(ventRear + 10f, -y + 0.1f, barrelHeight + 8f),
                    p(ventRear + 10f, -y + 0.1f, barrelHeight - 8f),
                    p(ventRear, -y + 0.1f, barrelHeight - 8f)
                ),
                true,
                firstBrakeFace + 4
            )
        }

        // Bore opening on the front of the muzzle brake.
        val openingRadius = 8f
        // Sixteen points on a circle of radius 8 in the y-z plane, 0.1 ahead of the brake's front
        // wall.
        val opening = Array(16) { index ->
            val angle = 2.0 * PI * index / 16
            p(
                brakeFrontX + 0.1f,
                cos(angle).toFloat() * openingRadius,
                barrelHeight + sin(angle).toFloat() * openingRadius
            )
        }
        face(opening.copyOf(), true, firstBrakeFace + 3)
    }

    // Painter order, kept between frames and re-sorted by depth on each draw.
    private val order = IntArray(faces.size) { it }

    /**
     * Copies the vertex array and stamps the current buildingBarrel value onto the new face.
     */
    private fun face(points: Array<TurretPoint>, opening: Boolean, parent: Int) {
        faces += Face(points.copyOf(), opening, parent, buildingBarrel)
    }

    /**
     * Prism along x centred on the barrel axis: front cap, reversed back cap so it faces the other
     * way, then 16 side quads.
     */
    private fun cylinder(start: Float, end: Float, radius: Float) {
        fun circle(x: Float) = Array(16) { i ->
            val angle = 2.0 * PI * i / 16
            p(x, cos(angle).toFloat() * radius, barrelHeight + sin(angle).toFloat() * radius)
        }
        val back = circle(start)
        val front = circle(end)
        face(front.copyOf(), false, -1)
        face(back.reversedArray(), false, -1)
        (0 until 16).forEach { i -> face(arrayOf(back[i], back[(i + 1) % 16], front[(i + 1) % 16], front[i]), false, -1) }
    }

    internal fun DrawScope.draw(
        palette: TankPalette,
        headingDegrees: Float,
        light: TankLight,
        detachedTurret: Boolean = true,
        recoilPhase: Float = 0f
    ) {
        val yaw = headingDegrees * (PI / 180.0)
        val cosValue = cos(yaw).toFloat()
        val sinValue = sin(yaw).toFloat()
        val recoil = recoilPhase.coerceIn(0f, 1f)
        // Full recoil pulls barrel faces back 34 units along the model's x axis before rotation;
        // for example, phase 0.5 gives 17.
        val recoilDistance = 34f * recoil
        faces.forEach { item ->
            val nx = item.nx * cosValue - item.ny * sinValue
            val ny = item.nx * sinValue + item.ny * cosValue
            // A face is front-facing when its rotated normal has a positive dot product with the
            // view direction (0, 0.75, 1). A flat top (nz 1) always passes, and a bottom (nz -1)
            // always fails.
            item.visible = item.nz + ny * 0.75f > 0.0001f
            item.depth = 0f
            item.path.rewind()
            if (!item.visible) return@forEach
            // Light is computed only for faces that pass the cull.
            item.light = light.illumination(nx, ny, item.nz)
            item.vertices.forEachIndexed { vertex, source ->
                val backward = if (item.barrel) 1f else 0f
                val worldX = source.x - recoilDistance * backward
                val rx = worldX * cosValue - source.y * sinValue
                val ry = worldX * sinValue + source.y * cosValue
                // Small elevation makes this clearly "up" in a top-down view.
                val sy = ry - source.z * 0.75f
                // Screen position: 256 + rx across, and 210 + ry - 0.75·z down, so higher points
                // move up the screen.
                val projectedX = 256f + rx
                val projectedY = 210f + sy
                if (vertex == 0) item.path.moveTo(projectedX, projectedY) else item.path.lineTo(projectedX, projectedY)
                // Depth is the mean of 0.75·ry + z over the vertices; larger values are nearer the
                // viewer.
                item.depth += ry * 0.75f + source.z
            }
            item.path.close()
            item.depth /= item.vertices.size
        }
        // Insertion sort by depth; the list is small.
        for (i in 1 until order.size) {
            val value = order[i]
            var cursor = i - 1
            while (cursor >= 0 && faces[order[cursor]].depth > faces[value].depth) {
                order[cursor + 1] = order[cursor]
                cursor--
            }
            order[cursor + 1] = value
        }
        order.forEach { index ->
            val item = faces[index]
            // Openings are skipped here and drawn only through their parent.
            if (!item.visible || item.opening) return@forEach
            // Barrel faces are only drawn when the flag allows it.
            @Suppress("KotlinConstantConditions")
            if (!item.barrel || detachedTurret) {
                // Colour is interpolated between the dark and light palette entries by the face's
                // light value.
                val color = if (item.barrel) lerp(palette.barrelDark, palette.barrelLight, item.light)
                else lerp(palette.turretDeep, palette.turretLight, item.light)
                drawPath(item.path, color)
                // Children are found by scanning for their parent index, and each is painted right
                // after the parent so the hole lands on top of it; a hole shows only if it passed
                // the cull on its own normal.
                faces.forEach { child ->
                    if (child.parent == index && child.visible) drawPath(child.path, palette.hole)
                }
            }
        }
    }
}
