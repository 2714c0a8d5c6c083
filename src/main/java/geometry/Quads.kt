package geometry

import android.graphics.PointF

object Quads {
  /** Orders four corners as top-left, top-right, bottom-right, bottom-left. */
  fun orderCorners(points: List<PointF>): List<PointF> {
    val byX = points.sortedBy { it.x }
    val (topLeft, bottomLeft) = byX.take(2).sortedBy { it.y }
    val (topRight, bottomRight) = byX.drop(2).sortedBy { it.y }
    return listOf(topLeft, topRight, bottomRight, bottomLeft)
  }
}
