/*
 * Non-null variant: a Number index is converted to Int and the item at that position is passed to
 * the content-type function.
 */
package app.creator.luups.ui.screens

private class NonNullItemContentTypeLookup(
    private val contentType: (Any?) -> Any,
    private val items: List<Any>,
) : (Any?) -> Any {
    override fun invoke(index: Any?): Any = invoke((index as Number).toInt())

    operator fun invoke(index: Int): Any = contentType(items[index])
}
