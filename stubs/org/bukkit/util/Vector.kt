// Stand-in for Paper's API (1.21.1), used only to build and run PolyGuard here; not the real Paper.
package org.bukkit.util

import kotlin.math.floor
import org.joml.Quaternionf
import org.joml.Vector3f

class Vector(var x: Double, var y: Double, var z: Double) {
    constructor(x: Int, y: Int, z: Int) : this(x.toDouble(), y.toDouble(), z.toDouble())

    val blockX: Int get() = floor(x).toInt()
    val blockY: Int get() = floor(y).toInt()
    val blockZ: Int get() = floor(z).toInt()

    /**
     * This stub compares exactly, while Bukkit's Vector treats components within a tiny epsilon as
     * equal.
     */
    override fun equals(other: Any?): Boolean = other is Vector && x == other.x && y == other.y && z == other.z

    override fun hashCode(): Int = listOf(x, y, z).hashCode()

    override fun toString(): String = "$x,$y,$z"

    companion object {
        @JvmStatic fun getMinimum(a: Vector, b: Vector): Vector = Vector(minOf(a.x, b.x), minOf(a.y, b.y), minOf(a.z, b.z))

        @JvmStatic fun getMaximum(a: Vector, b: Vector): Vector = Vector(maxOf(a.x, b.x), maxOf(a.y, b.y), maxOf(a.z, b.z))
    }
}

class Transformation(val translation: Vector3f, val leftRotation: Quaternionf, val scale: Vector3f, val rightRotation: Quaternionf)
