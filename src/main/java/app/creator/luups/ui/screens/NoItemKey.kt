/*
 * Key function that gives no key for any item, always returning null.
 */
package app.creator.luups.ui.screens

private object NoItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
