/*
 * The app's placeholder icons: each is one solid shape (circle, square, triangle, diamond or bar)
 * on a 24dp vector, built through SvgPathBuilder and filled in black so Icon's tint colours it.
 * Icons that sit side by side get different shapes.
 */
package app.creator.luups.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** Builds a 24dp vector icon; a [filled] one is a single solid black shape and nothing else. */
private fun icon(
    name: String,
    filled: Boolean = false,
    build: SvgPathBuilder.() -> Unit,
): ImageVector = ImageVector.Builder("Luups.$name", 24.dp, 24.dp, 24f, 24f).addPath(
    pathData = addPathNodes(SvgPathBuilder().apply(build).build()),
    pathFillType = PathFillType.NonZero,
    fill = if (filled) SolidColor(Color.Black) else null,
    stroke = if (filled) null else SolidColor(Color.Black),
    strokeLineWidth = 1.75f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

/** Every icon the screens draw, by name; the capitalised names point at the same icons. */
object LuupsIcon {
    val back = icon("back", filled = true) { polygon("16,4 16,20 5,12") }
    val chevronLeft = icon("chevronLeft", filled = true) { polygon("15,5 15,19 7,12") }
    val camera = icon("camera", filled = true) { circle(12, 12, 9) }
    val check = icon("check", filled = true) { polygon("12,4 20,12 12,20 4,12") }
    val checkCircle = icon("checkCircle", filled = true) { circle(12, 12, 10) }
    val checkSquare = icon("checkSquare", filled = true) { rect(3, 3, 18, 18, 3) }
    val square = icon("square", filled = true) { rect(6, 6, 12, 12, 2) }
    val clock = icon("clock", filled = true) { circle(12, 12, 9) }
    val download = icon("download", filled = true) { polygon("4,6 20,6 12,20") }
    val upload = icon("upload", filled = true) { polygon("12,4 20,18 4,18") }
    val edit = icon("edit", filled = true) { polygon("12,3 21,20 3,20") }
    val gear = icon("gear", filled = true) { polygon("12,2 22,12 12,22 2,12") }
    val grid = icon("grid", filled = true) { rect(4, 4, 16, 16, 2) }
    val image = icon("image", filled = true) { rect(4, 4, 16, 16, 2) }
    val inbox = icon("inbox", filled = true) { rect(2, 8, 20, 8, 2) }
    val lock = icon("lock", filled = true) { rect(5, 9, 14, 12, 2) }
    val mail = icon("mail", filled = true) { rect(2, 6, 20, 12, 2) }
    val more = icon("more", filled = true) { circle(12, 12, 5) }
    val playFill = icon("playFill", filled = true) { polygon("7,4 20,12 7,20") }
    val qr = icon("qr", filled = true) { rect(3, 3, 18, 18, 2) }
    val retry = icon("retry", filled = true) { circle(12, 12, 8) }
    val scan = icon("scan", filled = true) { polygon("12,2 22,12 12,22 2,12") }
    val sort = icon("sort", filled = true) { rect(9, 3, 6, 18, 2) }
    val trash = icon("trash", filled = true) { rect(5, 4, 14, 17, 2) }
    val user = icon("user", filled = true) { circle(12, 12, 9) }
    val video = icon("video", filled = true) { rect(2, 7, 20, 10, 2) }
    val wifiOff = icon("wifiOff", filled = true) { polygon("12,2 22,12 12,22 2,12") }
    val x = icon("x", filled = true) { rect(4, 10, 16, 4, 1) }

    // Fields, not properties: a getter getCamera() would clash with camera's on the JVM.
    @JvmField val Camera = camera
    @JvmField val Sort = sort
    @JvmField val Upload = upload
}
