/*
 * Turns a per-item content-type function into one taking an index into the captured list, which
 * must be in range.
 */
package app.creator.luups.ui.screens

internal class BrandListContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
