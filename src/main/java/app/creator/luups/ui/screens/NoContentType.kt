/*
 * Content-type function that always returns null, whatever item it is given.
 */
package app.creator.luups.ui.screens

private object NoContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
