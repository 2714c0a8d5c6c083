/*
 * Finds text regions in a bitmap with an ONNX model and reports each one as a four-corner contour
 * in bitmap pixels. detect shrinks the image, pads it to a 32-multiple grid, fills a planar
 * normalized float tensor, runs the session and passes the first output map to postProcess.
 * postProcess thresholds that map and groups 8-connected pixels. For each group it builds a hull,
 * a minimum-area rectangle and a mean-probability score, then expands the rectangle, re-fits it
 * and scales it up. Both tensors are closed in finally, and the callback can end the search early
 * by returning true.
 */
package ocr

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession

import android.graphics.Bitmap
import android.graphics.PointF

import java.nio.FloatBuffer
import java.util.ArrayDeque

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sqrt

import geometry.Quads

// ─────────────────────────────────────────────────────────────────
// TextDetector — wraps a text-detection ONNX model
//
// Input:  Bitmap
// Output: contours handed to a callback, in the input bitmap's pixel space
//
// Pipeline:
//   1. Preprocess: limit longest edge to 960, resize to multiple-of-32,
//                  normalize (ImageNet stats)
//   2. Inference
//   3. Post-process: binarize at 0.3, DFS connected components,
//                    convex hull, box scoring, unclip + min area rect
//   4. Scale contours back to the input bitmap's coordinates
// ─────────────────────────────────────────────────────────────────
class TextDetector(
    val session: OrtSession,
    val env: OrtEnvironment
) {

/**
 * Process a bitmap.
 * [callback] is called with each valid contour (in bitmap pixel coordinates)
 * and its score; returning true stops the search.
 */
fun detect(
    bitmap: Bitmap,
    callback: (ContourResult, Float) -> Boolean
) {
    val regionW = bitmap.width
    val regionH = bitmap.height
    // Scale down large inputs so the longest edge is at most maxEdge pixels.
    val maxEdge = 960
    // The ratio is taken on the longest edge, so aspect is kept; e.g. 1920x1080 gives 0.5, so the
    // size is capped to 960x540.
    val downScale = if (max(regionW, regionH) > maxEdge)
        maxEdge.toFloat() / max(regionW, regionH) else 1f
    val cappedW = max(1, (regionW * downScale).roundToInt())
    val cappedH = max(1, (regionH * downScale).roundToInt())

    // 1. Resize to multiple of 32
    val dstW = max(32, ((cappedW + 31) / 32) * 32)
    // Rounds up to the next multiple of 32, e.g. 540 becomes 544 and 960 stays 960, so the image
    // is slightly stretched rather than padded.
    val dstH = max(32, ((cappedH + 31) / 32) * 32)
    // createScaledBitmap can return the source bitmap itself when the size already matches, which
    // is why the recycle below checks identity.
    val scaled = Bitmap.createScaledBitmap(bitmap, dstW, dstH, true)

    // 2. Normalize: (pixel/255 - mean) / std
    val mean    = floatArrayOf(0.485f, 0.456f, 0.406f)
    val std     = floatArrayOf(0.229f, 0.224f, 0.225f)
    val pixels  = IntArray(dstW * dstH)
    val floats  = FloatArray(3 * dstH * dstW)
    scaled.getPixels(pixels, 0, dstW, 0, 0, dstW, dstH)
    // idx walks row-major, and each channel is a separate plane of dstH*dstW floats (NCHW). The
    // first plane takes the low byte, which in Android's packed ARGB ints is blue.
    var idx = 0
    for (row in 0 until dstH) for (col in 0 until dstW) {
        val px = pixels[row * dstW + col]
        floats[idx]                   = ((px and 0xFF)          * (1f / 255f) - mean[0]) / std[0]
        floats[idx + dstH * dstW]     = ((px shr 8  and 0xFF)   * (1f / 255f) - mean[1]) / std[1]
        floats[idx + 2 * dstH * dstW] = ((px shr 16 and 0xFF)   * (1f / 255f) - mean[2]) / std[2]
        idx++
    }
    // Only the temporary copy is recycled; recycling the caller's bitmap would break its later
    // use.
    if (scaled !== bitmap && !scaled.isRecycled) scaled.recycle()

    // 3. Inference
    val inputName = "x"
    // FloatBuffer.wrap shares the floats array, and the shape [1, 3, H, W] must match the plane
    // layout filled above.
    val inputTensor = OnnxTensor.createTensor(env, FloatBuffer.wrap(floats), longArrayOf(1, 3, dstH.toLong(), dstW.toLong()))
    var outTensor: OnnxTensor? = null
    try {
        // The input name must match the model's input; only the first output is read.
        val results = session.run(mapOf(inputName to inputTensor))
        outTensor = results[0] as OnnxTensor
        // The original size is passed rather than the capped size, so the later scale factor
        // undoes both the downscale and the 32-rounding in one step.
        postProcess(outTensor, regionW, regionH, dstW, dstH, callback)
    } finally {
        outTensor?.close()
        inputTensor.close()
    }
}

companion object {
    fun postProcess(
        outTensor: OnnxTensor,
        origW: Int, origH: Int,
        dstW: Int, dstH: Int,
        callback: (ContourResult, Float) -> Boolean
    ) {
        // duplicate() gives an independent position, so rewinding and reading do not move the
        // tensor's own buffer. The first dstH*dstW values are read as a row-major map.
        val outBuf = outTensor.floatBuffer.duplicate()
        outBuf.rewind()
        val flat = FloatArray(outBuf.remaining())
        outBuf.get(flat)

        val threshold = 0.3f
        val prob = Array(dstH) { y -> FloatArray(dstW) { x -> flat[y * dstW + x] } }
        // Pixels strictly above 0.3 count as foreground.
        val bin  = Array(dstH) { y -> BooleanArray(dstW) { x -> prob[y][x] > threshold } }

        val visited = Array(dstH) { BooleanArray(dstW) }
        val stack   = ArrayDeque<Pair<Int, Int>>()
        val comps   = ArrayList<List<PointF>>()

        // Iterative flood fill with an explicit stack, so large regions cannot overflow the call
        // stack. A pixel is marked visited when pushed, so it enters a component only once.
        for (y in 0 until dstH) for (x in 0 until dstW) {
            if (!bin[y][x] || visited[y][x]) continue
            val comp = ArrayList<PointF>()
            stack.clear(); stack.add(x to y); visited[y][x] = true
            while (stack.isNotEmpty()) {
                val (cx, cy) = stack.removeLast()
                comp.add(PointF(cx.toFloat(), cy.toFloat()))
                for (dy in -1..1) for (dx in -1..1) {
                    if (dx == 0 && dy == 0) continue
                    val nx = cx + dx; val ny = cy + dy
                    if (nx in 0 until dstW && ny in 0 until dstH && bin[ny][nx] && !visited[ny][nx]) {
                        visited[ny][nx] = true; stack.add(nx to ny)
                    }
                }
            }
            comps.add(comp)
        }

        // Components are visited largest first, and at most 1000 are kept, so the callback sees
        // bigger regions before smaller ones.
        val sortedComps = comps.sortedByDescending { it.size }.take(1000)
        val scaleX = origW.toFloat() / dstW
        val scaleY = origH.toFloat() / dstH

        for (comp in sortedComps) {
            if (comp.size < 4) continue
            val hull = hull(comp); if (hull.size < 3) continue
            // The tight rectangle is scored against the raw probabilities. Regions averaging below
            // 0.6 are dropped before any expansion.
            val mar  = minAreaRect(hull, true); if (mar.isEmpty()) continue
            val s    = score(prob, mar, dstW, dstH)
            if (s < 0.6f) continue
            val exp  = expand(mar); if (exp.isEmpty()) continue
            // The expanded quad is re-fitted, with a fresh hull, to get a true rectangle again.
            val rect = minAreaRect(exp, false); if (rect.isEmpty()) continue
            // Shortest side length of the rectangle. minAreaRect returns four corners here, so the
            // 0 fallback applies only to an empty list.
            val mnSide = run { var m = Float.MAX_VALUE; for (i in rect.indices) { val a = rect[i]; val b = rect[(i + 1) % rect.size]; val d = sqrt((b.x - a.x) * (b.x - a.x) + (b.y - a.y) * (b.y - a.y)); if (d < m) m = d }; if (m == Float.MAX_VALUE) 0f else m }
            if (mnSide < 3f) continue
            // Clamp to the model's output grid, then scale to the input bitmap
            val clamped = rect.map { PointF(
                it.x.coerceIn(0f, dstW - 1f),
                it.y.coerceIn(0f, dstH - 1f)
            ) }
            // Example: an original width of 1920 against dstW 960 gives scaleX 2, so grid x 100
            // maps to 200.
            val scaledPts = clamped.map { PointF(it.x * scaleX, it.y * scaleY) }
            val contourScreen = ContourResult(Quads.orderCorners(scaledPts))
            // Returning true ends postProcess at once; remaining components are never scored.
            if (callback(contourScreen, s)) return
        }
    }

    /**
     * Monotone chain over points sorted by x then y. Popping on cross <= 0 drops collinear and
     * duplicate points. The last point of each chain starts the other chain, so both are removed
     * before joining. All-collinear input ends with two points, which callers reject.
     */
    fun hull(pts: List<PointF>): List<PointF> {
        if (pts.size < 3) return pts
        val sorted = pts.sortedWith(compareBy({ it.x }, { it.y }))
        fun cross(o: PointF, a: PointF, b: PointF) =
            (a.x - o.x) * (b.y - o.y) - (a.y - o.y) * (b.x - o.x)
        val lo = ArrayList<PointF>()
        for (p in sorted) { while (lo.size >= 2 && cross(lo[lo.size-2], lo[lo.size-1], p) <= 0) lo.removeAt(lo.lastIndex); lo.add(p) }
        val hi = ArrayList<PointF>()
        for (p in sorted.reversed()) { while (hi.size >= 2 && cross(hi[hi.size-2], hi[hi.size-1], p) <= 0) hi.removeAt(hi.lastIndex); hi.add(p) }
        lo.removeAt(lo.lastIndex); hi.removeAt(hi.lastIndex)
        return lo + hi
    }

    /**
     * For each hull edge, every point is projected onto the edge direction u and its normal v, and
     * the smallest u-by-v box is kept. Corners come out in the order (minU,minV), (maxU,minV),
     * (maxU,maxV), (minU,maxV).
     */
    fun minAreaRect(hull: List<PointF>, alreadyHull: Boolean): List<PointF> {
        val pts = if (alreadyHull) hull else hull(hull)
        if (pts.size < 3) return emptyList()
        var bestArea = Float.MAX_VALUE; var bestRect = emptyList<PointF>()
        for (i in pts.indices) {
            val ax = pts[i].x; val ay = pts[i].y
            val bx = pts[(i + 1) % pts.size].x; val by = pts[(i + 1) % pts.size].y
            val ex = bx - ax; val ey = by - ay
            val len = sqrt(ex * ex + ey * ey)
            if (len < 1e-6f) continue
            val ux = ex / len; val uy = ey / len; val vx = -uy; val vy = ux
            var mnU = Float.MAX_VALUE; var mxU = -Float.MAX_VALUE
            var mnV = Float.MAX_VALUE; var mxV = -Float.MAX_VALUE
            for (p in pts) {
                val dx = p.x - ax; val dy = p.y - ay
                val u = dx * ux + dy * uy; val v = dx * vx + dy * vy
                if (u < mnU) mnU = u; if (u > mxU) mxU = u
                if (v < mnV) mnV = v; if (v > mxV) mxV = v
            }
            val area = (mxU - mnU) * (mxV - mnV)
            // Boxes thinner than 0.001 on either axis are ignored so flat hulls cannot win with
            // near-zero area.
            if (area < bestArea && (mxU - mnU) > 0.001f && (mxV - mnV) > 0.001f) {
                bestArea = area
                bestRect = listOf(
                    PointF(ax + ux*mnU + vx*mnV, ay + uy*mnU + vy*mnV),
                    PointF(ax + ux*mxU + vx*mnV, ay + uy*mxU + vy*mnV),
                    PointF(ax + ux*mxU + vx*mxV, ay + uy*mxU + vy*mxV),
                    PointF(ax + ux*mnU + vx*mxV, ay + uy*mnU + vy*mxV)
                )
            }
        }
        // If every edge was skipped or degenerate, an axis-aligned bounding box is returned
        // instead.
        if (bestRect.isEmpty() && pts.isNotEmpty()) {
            var mnX = Float.MAX_VALUE; var mxX = -Float.MAX_VALUE
            var mnY = Float.MAX_VALUE; var mxY = -Float.MAX_VALUE
            for (p in pts) { val x = p.x; val y = p.y; if (x < mnX) mnX = x; if (x > mxX) mxX = x; if (y < mnY) mnY = y; if (y > mxY) mxY = y }
            bestRect = listOf(PointF(mnX, mnY), PointF(mxX, mnY), PointF(mxX, mxY), PointF(mnX, mxY))
        }
        return bestRect
    }

    fun normalize(v: PointF): PointF? {
        val len = sqrt(v.x * v.x + v.y * v.y)
        // Null tells expand to skip a vertex whose neighbouring edge has zero length.
        if (len < 1e-6f) return null
        return PointF(v.x / len, v.y / len)
    }

    fun score(prob: Array<FloatArray>, rect: List<PointF>, dstW: Int, dstH: Int): Float {
        if (rect.isEmpty()) return 0f
        // The rectangle's bounds are clamped to the grid, e.g. x from 2.3 to 5.7 scans columns 2
        // through 6; prob[0].size serves as the width.
        val x1 = Math.min(Math.max(floor(rect.minOf { it.x.toDouble() }).toInt(), 0), prob[0].size - 1)
        val x2 = Math.min(Math.max(ceil(rect.maxOf { it.x.toDouble() }).toInt(), 0), prob[0].size - 1)
        val y1 = Math.min(Math.max(floor(rect.minOf { it.y.toDouble() }).toInt(), 0), dstH - 1)
        val y2 = Math.min(Math.max(ceil(rect.maxOf { it.y.toDouble() }).toInt(), 0), dstH - 1)
        var sum = 0f; var cnt = 0
        for (y in y1..y2) for (x in x1..x2) {
            // Each pixel is tested at its centre, so only cells whose centre lies in the rectangle
            // are averaged.
            if (insideConvex(x + 0.5f, y + 0.5f, rect)) { sum += prob[y][x]; cnt++ }
        }
        // Returns 0 when no pixel centre falls inside, which fails the 0.6 cut.
        return if (cnt > 0) sum / cnt else 0f
    }

    fun insideConvex(px: Float, py: Float, poly: List<PointF>): Boolean {
        if (poly.size < 3) return false
        var pos = false; var neg = false
        for (i in poly.indices) {
            val a = poly[i]; val b = poly[(i + 1) % poly.size]
            val c = (py - a.y) * (b.x - a.x) - (px - a.x) * (b.y - a.y)
            // Points on an edge give c == 0 and count as inside. Mixed signs mean the point is
            // outside, whatever the winding.
            if (c > 0) pos = true else if (c < 0) neg = true
            if (pos && neg) return false
        }
        return true
    }

    // Offsets each edge outward by area * 1.5 / perimeter and intersects neighbouring edges.
    fun expand(f: List<PointF>): List<PointF> {
        if (f.size < 3) return emptyList()
        var area = 0f
        for (i in f.indices) { val j = (i+1)%f.size; area += f[i].x*f[j].y - f[j].x*f[i].y }
        area = Math.abs(area) / 2f
        var perim = 0f
        for (i in f.indices) {
            val j = (i+1)%f.size; val dx = f[j].x-f[i].x; val dy = f[j].y-f[i].y
            perim += sqrt(dx*dx + dy*dy)
        }
        if (perim <= 1e-6f) return emptyList()
        // Example: a 10x4 rectangle has area 40 and perimeter 28, so dist is 60/28 ≈ 2.14 grid
        // cells.
        val dist = area * 1.5f / perim; if (dist <= 1e-6f) return f
        val n = f.size; if (n < 3) return emptyList()
        // Winding picks the outward normal. For a positive shoelace area, (d.y, -d.x) points away
        // from the interior.
        val ccw = signedArea(f) > 0f
        val out = ArrayList<PointF>(n)
        for (i in 0 until n) {
            val p0 = f[(i-1+n)%n]; val p1 = f[i]; val p2 = f[(i+1)%n]
            // Vertices next to a zero-length edge are skipped, so the output can have fewer points
            // than the input.
            val d1 = normalize(PointF(p1.x - p0.x, p1.y - p0.y)) ?: continue
            val d2 = normalize(PointF(p2.x - p1.x, p2.y - p1.y)) ?: continue
            val n1 = if (ccw) PointF(d1.y, -d1.x) else PointF(-d1.y, d1.x)
            val n2 = if (ccw) PointF(d2.y, -d2.x) else PointF(-d2.y, d2.x)
            val a = PointF(p1.x + n1.x*dist, p1.y + n1.y*dist)
            val b = PointF(p1.x + n2.x*dist, p1.y + n2.y*dist)
            // Intersects the two offset lines a + d1·t and b + d2·s; t is cross(b−a, d2) /
            // cross(d1, d2).
            val det = d1.x * d2.y - d1.y * d2.x
            val hit = if (Math.abs(det) < 1e-6f) null else {
                val dx = b.x - a.x; val dy = b.y - a.y
                val t = (dx * d2.y - dy * d2.x) / det
                PointF(a.x + d1.x * t, a.y + d1.y * t)
            }
            // Parallel neighbouring edges fall back to the unshifted vertex.
            out.add(hit ?: PointF(p1.x, p1.y))
        }
        return if (out.size >= 3) out else emptyList()
    }

    fun signedArea(pts: List<PointF>): Float {
        var a = 0f
        // Shoelace sum: positive when the points turn counterclockwise in x-right, y-up axes,
        // which is the order hull produces.
        for (i in pts.indices) { val j = (i+1)%pts.size; a += pts[i].x*pts[j].y - pts[j].x*pts[i].y }
        return a / 2f
    }
} // end companion object
} // end class TextDetector
