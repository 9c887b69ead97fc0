package com.gardeto.launcher.ui.tanks

/** A vertex of the turret mesh in model space. */
internal class TurretPoint(val x: Float, val y: Float, val z: Float)
