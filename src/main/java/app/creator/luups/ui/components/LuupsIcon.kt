package app.creator.luups.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Builds a 24dp vector icon with a consistent 1.75 stroke weight. */
private fun icon(
    name: String,
    filled: Boolean = false,
    build: SvgPathBuilder.() -> Unit,
): ImageVector = ImageVector.Builder("Luups.$name", 24.dp, 24.dp, 24f, 24f).addPath(
    pathData = SvgPathBuilder().apply(build).build().addPathNodes(),
    pathFillType = PathFillType.NonZero,
    fill = if (filled) SolidColor(Color.Black) else null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.75f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()
