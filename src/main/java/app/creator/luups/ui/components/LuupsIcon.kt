/*
 * The app's own line icons: each is a 24dp vector drawn from a few plain shapes through
 * SvgPathBuilder, stroked in black so Icon's tint colours it.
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

/** Builds a 24dp vector icon with a consistent 1.75 stroke weight. */
private fun icon(
    name: String,
    filled: Boolean = false,
    build: SvgPathBuilder.() -> Unit,
): ImageVector = ImageVector.Builder("Luups.$name", 24.dp, 24.dp, 24f, 24f).addPath(
    pathData = addPathNodes(SvgPathBuilder().apply(build).build()),
    pathFillType = PathFillType.NonZero,
    fill = if (filled) SolidColor(Color.Black) else null,
    stroke = SolidColor(Color.Black),
    strokeLineWidth = 1.75f,
    strokeLineCap = StrokeCap.Round,
    strokeLineJoin = StrokeJoin.Round,
).build()

/** Every icon the screens draw, by name; the capitalised names point at the same icons. */
object LuupsIcon {
    val back = icon("back") { line(20, 12, 4, 12); polyline("10,6 4,12 10,18") }
    val chevronLeft = icon("chevronLeft") { polyline("15,18 9,12 15,6") }
    val camera = icon("camera") { rect(2, 7, 20, 14, 3); path("M8 7 L10 4 L14 4 L16 7"); circle(12, 14, 4) }
    val check = icon("check") { polyline("20,6 9,17 4,12") }
    val checkCircle = icon("checkCircle") { circle(12, 12, 10); polyline("17,9 10.5,15.5 7,12") }
    val checkSquare = icon("checkSquare") { rect(3, 3, 18, 18, 3); polyline("17,8 10.5,15 7,11.5") }
    val square = icon("square") { rect(3, 3, 18, 18, 3) }
    val clock = icon("clock") { circle(12, 12, 10); polyline("12,6 12,12 16,14") }
    val download = icon("download") { line(12, 3, 12, 15); polyline("7,10 12,15 17,10"); line(4, 20, 20, 20) }
    val upload = icon("upload") { line(12, 15, 12, 3); polyline("7,8 12,3 17,8"); line(4, 20, 20, 20) }
    val edit = icon("edit") { polygon("16,3 21,8 8,21 3,21 3,16"); line(13, 6, 18, 11) }
    val gear = icon("gear") {
        circle(12, 12, 3); circle(12, 12, 7)
        line(12, 2, 12, 5); line(12, 19, 12, 22); line(2, 12, 5, 12); line(19, 12, 22, 12)
    }
    val grid = icon("grid") { rect(3, 3, 7, 7, 1.5); rect(14, 3, 7, 7, 1.5); rect(3, 14, 7, 7, 1.5); rect(14, 14, 7, 7, 1.5) }
    val image = icon("image") { rect(3, 3, 18, 18, 3); circle(8.5, 8.5, 1.5); polyline("21,15 16,10 5,21") }
    val inbox = icon("inbox") { rect(2, 4, 20, 16, 3); polyline("2,13 8,13 10,16 14,16 16,13 22,13") }
    val lock = icon("lock") { rect(5, 11, 14, 10, 2); path("M8 11 L8 7 A4 4 0 0 1 16 7 L16 11") }
    val mail = icon("mail") { rect(2, 4, 20, 16, 3); polyline("2,7 12,13 22,7") }
    val more = icon("more", filled = true) { circle(5, 12, 1); circle(12, 12, 1); circle(19, 12, 1) }
    val playFill = icon("playFill", filled = true) { polygon("7,4 20,12 7,20") }
    val qr = icon("qr") {
        rect(3, 3, 7, 7, 1); rect(14, 3, 7, 7, 1); rect(3, 14, 7, 7, 1)
        rect(14, 14, 3, 3); line(21, 14, 21, 21); line(14, 21, 18, 21)
    }
    val retry = icon("retry") { path("M20 12 A8 8 0 1 1 17.7 6.3"); polyline("18,2 18,6.5 13.5,6.5") }
    val scan = icon("scan") {
        polyline("3,8 3,3 8,3"); polyline("16,3 21,3 21,8"); polyline("21,16 21,21 16,21"); polyline("8,21 3,21 3,16")
        line(7, 12, 17, 12)
    }
    val sort = icon("sort") { line(7, 4, 7, 20); polyline("3,16 7,20 11,16"); line(17, 20, 17, 4); polyline("13,8 17,4 21,8") }
    val trash = icon("trash") { line(3, 6, 21, 6); polyline("5,6 6,21 18,21 19,6"); polyline("9,6 9,3 15,3 15,6") }
    val user = icon("user") { circle(12, 8, 4); path("M4 21 A8 8 0 0 1 20 21") }
    val video = icon("video") { rect(2, 6, 14, 12, 2); polygon("16,10 22,7 22,17 16,14") }
    val wifiOff = icon("wifiOff") {
        path("M2 9 A15 15 0 0 1 22 9"); path("M5.5 12.5 A10 10 0 0 1 18.5 12.5"); path("M9 16 A5 5 0 0 1 15 16")
        circle(12, 19.5, 0.5); line(3, 3, 21, 21)
    }
    val x = icon("x") { line(18, 6, 6, 18); line(6, 6, 18, 18) }

    // Fields, not properties: a getter getCamera() would clash with camera's on the JVM.
    @JvmField val Camera = camera
    @JvmField val Sort = sort
    @JvmField val Upload = upload
}
