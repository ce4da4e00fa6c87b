/*
 * The "luups" wordmark for the splash: the five letters as round strokes on a 350 × 100
 * viewport, in black so the caller's tint colours it.
 */
package app.creator.luups.ui.components

import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The app's logo. */
object LuupsLogo {
    /** Lower-case "luups": an l, two u's, a p with its bowl and an s, 350 wide by 100 tall. */
    val wordmark: ImageVector = ImageVector.Builder("Luups.wordmark", 350.dp, 100.dp, 350f, 100f).addPath(
        pathData = addPathNodes(SvgPathBuilder().apply {
            line(60, 8, 60, 82)
            path("M90 38 L90 60 A20 20 0 0 0 130 60 L130 38")
            path("M155 38 L155 60 A20 20 0 0 0 195 60 L195 38")
            line(220, 38, 220, 96); circle(240, 60, 20)
            path("M298 40 L283 40 A10 10 0 0 0 283 60 L290 60 A10 10 0 0 1 290 80 L272 80")
        }.build()),
        stroke = SolidColor(Color.Black),
        strokeLineWidth = 12f,
        strokeLineCap = StrokeCap.Round,
        strokeLineJoin = StrokeJoin.Round,
    ).build()
}
