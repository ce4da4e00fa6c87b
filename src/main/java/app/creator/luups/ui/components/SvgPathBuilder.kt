/*
 * Builds one SVG path data string from raw path data and from rectangle, circle, line and
 * point-list shapes, each turned into absolute move, line, arc and close commands. Every call
 * appends to one shared buffer in call order. Nothing clears that buffer, so build returns
 * everything appended so far.
 */
package app.creator.luups.ui.components

/**
 * Accumulates SVG path data from primitives into a single `d` string.
 * Shapes like `rect`, `circle` or `polygon` are flattened to absolute
 * "Move, Line, Arc(A), Close" commands.
 */
internal class SvgPathBuilder {
    private val data = StringBuilder()

    fun path(d: String) {
        append(d)
    }

    fun rect(x: Number, y: Number, w: Number, h: Number, rx: Number = 0) {
        val x = x.toDouble()
        val y = y.toDouble()
        val w = w.toDouble()
        val h = h.toDouble()
        val rx = rx.toDouble()
        // The negated test sends an rx of zero, negative or NaN to the sharp-cornered path.
        // Otherwise each corner becomes a clockwise quarter arc: rect(0, 0, 10, 10, 2) starts "M2
        // 0 L8 0 A2 2 0 0 1 10 2".
        if (!(rx > 0.0)) {
            append("M${n(x)} ${n(y)} L${n(x + w)} ${n(y)} L${n(x + w)} ${n(y + h)} L${n(x)} ${n(y + h)} Z")
        } else {
            fun line(px: Double, py: Double) = "L${n(px)} ${n(py)}"
            append(
                "M${n(x + rx)} ${n(y)} ${line(x + w - rx, y)} " +
                        "A${n(rx)} ${n(rx)} 0 0 1 ${n(x + w)} ${n(y + rx)} ${line(x + w, y + h - rx)} " +
                        "A${n(rx)} ${n(rx)} 0 0 1 ${n(x + w - rx)} ${n(y + h)} ${line(x + rx, y + h)} " +
                        "A${n(rx)} ${n(rx)} 0 0 1 ${n(x)} ${n(y + h - rx)} ${line(x, y + rx)} " +
                        "A${n(rx)} ${n(rx)} 0 0 1 ${n(x + rx)} ${n(y)} Z"
            )
        }
    }

    fun circle(cx: Number, cy: Number, r: Number) {
        val cx = cx.toDouble()
        val cy = cy.toDouble()
        val r = r.toDouble()
        // An SVG arc whose end equals its start draws nothing. The circle is therefore two half
        // arcs, from the leftmost point to the rightmost point and back.
        val left = cx - r
        append("M${n(left)} ${n(cy)} A${n(r)} ${n(r)} 0 1 1 ${n(cx + r)} ${n(cy)} A${n(r)} ${n(r)} 0 1 1 ${n(left)} ${n(cy)} Z")
    }

    fun line(x1: Number, y1: Number, x2: Number, y2: Number) {
        append("M${n(x1.toDouble())} ${n(y1.toDouble())} L${n(x2.toDouble())} ${n(y2.toDouble())}")
    }

    fun polyline(points: String) {
        append(pointsToPath(points, close = false))
    }

    fun polygon(points: String) {
        append(pointsToPath(points, close = true))
    }

    fun build(): String = data.toString()

    private fun append(segment: String) {
        // Puts exactly one space between segments and none before the first.
        if (data.isNotEmpty()) data.append(' ')
        data.append(segment)
    }

    private fun pointsToPath(points: String, close: Boolean): String {
        val nums = points.trim().split(Regex("[\\s,]+")).map { it.toDouble() }
        val path = StringBuilder("M${n(nums[0])} ${n(nums[1])}")
        // Each step takes one x,y pair after the first pair, so a final unpaired number is
        // dropped. Fewer than two numbers throws at the start index instead.
        for (i in 2 until nums.size - 1 step 2) {
            path.append(" L${n(nums[i])} ${n(nums[i + 1])}")
        }
        if (close) path.append(" Z")
        return path.toString()
    }

    // Render whole numbers without a decimal ("60") instead of "60.0", keeping `d` short.
    private fun n(v: Double): String = if (v == v.toLong().toDouble()) v.toLong().toString() else v.toString()
}
