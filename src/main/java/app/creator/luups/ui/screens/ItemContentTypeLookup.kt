/*
 * Turns an untyped index, which must be a Number, into the content type the given function reports
 * for that list item.
 */
package app.creator.luups.ui.screens

private class ItemContentTypeLookup(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
    (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any? = contentType(items[index])
}
